/*
 * Copies the cleaning flag and progress between a CleaningProgress and JSON, using the key
 * "isCleaning" for the flag on both read and write.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.CleaningProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.CleaningProgress} original class using Vert.x codegen.
 */
public class CleaningProgressConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, CleaningProgress obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "isCleaning":
                    if (member.getValue() instanceof Boolean) {
                        obj.setCleaning(((Boolean)member.getValue()).booleanValue());
                    }
                    break;
                case "progress":
                    // Any JSON number is accepted and truncated by intValue, so 42.9 becomes 42; a
                    // non-number leaves progress unchanged.
                    if (member.getValue() instanceof Number) {
                        obj.setProgress(((Number)member.getValue()).intValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(CleaningProgress obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Both keys are always written because neither field can be null, so false and 0 appear as
     * themselves rather than being omitted.
     */
    public static void toJson(CleaningProgress obj, java.util.Map<String, Object> json) {
        json.put("isCleaning", obj.isCleaning());
        json.put("progress", obj.getProgress());
    }
}
