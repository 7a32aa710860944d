/*
 * Maps CreditLimits to and from JSON by fixed key names. Reading walks the entries of a JsonObject
 * and calls the matching setter. Writing puts each getter's value into the map behind a
 * JsonObject.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class CreditLimitsConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * Unknown keys are ignored, and any Number is accepted and converted with doubleValue, so an
     * integer 5 becomes 5.0 while the string "5" is skipped. Fields not named in the input keep
     * their current values.
     */
    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, CreditLimits obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "creditStarved":
                    if (member.getValue() instanceof Number) {
                        obj.setCreditStarved(((Number)member.getValue()).doubleValue());
                    }
                    break;
                case "minObservedCredits":
                    if (member.getValue() instanceof Number) {
                        obj.setMinObservedCredits(((Number)member.getValue()).doubleValue());
                    }
                    break;
                case "minRequiredCredits":
                    if (member.getValue() instanceof Number) {
                        obj.setMinRequiredCredits(((Number)member.getValue()).doubleValue());
                    }
                    break;
            }
        }
    }

    /**
     * Writes straight into the JsonObject's backing map through getMap, so the caller's object is
     * changed in place.
     */
    public static void toJson(CreditLimits obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Puts every key unconditionally, replacing any value already stored under the same name.
     */
    public static void toJson(CreditLimits obj, java.util.Map<String, Object> json) {
        json.put("creditStarved", obj.getCreditStarved());
        json.put("minObservedCredits", obj.getMinObservedCredits());
        json.put("minRequiredCredits", obj.getMinRequiredCredits());
    }
}
