/*
 * Reads and writes RetentionEntry fields under the keys effectiveTimestamp and retentionDays.
 * Reading ignores any other key, and writing always emits both.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class RetentionEntryConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, RetentionEntry obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "effectiveTimestamp":
                    if (member.getValue() instanceof Number) {
                        // Any numeric JSON value is accepted and narrowed with longValue.
                        obj.setEffectiveTimestamp(((Number)member.getValue()).longValue());
                    }
                    break;
                case "retentionDays":
                    if (member.getValue() instanceof Number) {
                        // intValue drops any fraction, so 7.9 is stored as 7.
                        obj.setRetentionDays(((Number)member.getValue()).intValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(RetentionEntry obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Because both fields are primitive, both keys are written even when their values are 0.
     */
    public static void toJson(RetentionEntry obj, java.util.Map<String, Object> json) {
        json.put("effectiveTimestamp", obj.getEffectiveTimestamp());
        json.put("retentionDays", obj.getRetentionDays());
    }
}
