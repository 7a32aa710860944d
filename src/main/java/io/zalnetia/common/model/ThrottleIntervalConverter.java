/*
 * Maps ThrottleInterval to and from JSON under the keys startTime, endTime and throttleValue.
 * Reading sets only the fields whose values have the expected type, and writing omits any field
 * that is null.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ThrottleIntervalConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * No format check happens here: a string such as "8am" is stored as it is and fails only
     * later, when the interval is compared.
     */
    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, ThrottleInterval obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "endTime":
                    if (member.getValue() instanceof String) {
                        obj.setEndTime((String)member.getValue());
                    }
                    break;
                case "startTime":
                    if (member.getValue() instanceof String) {
                        obj.setStartTime((String)member.getValue());
                    }
                    break;
                case "throttleValue":
                    if (member.getValue() instanceof Number) {
                        // Any Number becomes a Long through longValue, so 2.5 is stored as 2.
                        obj.setThrottleValue(((Number)member.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(ThrottleInterval obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * throttleValue is boxed, so an interval built without one serializes with no throttleValue
     * key.
     */
    public static void toJson(ThrottleInterval obj, java.util.Map<String, Object> json) {
        if (obj.getEndTime() != null) {
            json.put("endTime", obj.getEndTime());
        }
        if (obj.getStartTime() != null) {
            json.put("startTime", obj.getStartTime());
        }
        if (obj.getThrottleValue() != null) {
            json.put("throttleValue", obj.getThrottleValue());
        }
    }
}
