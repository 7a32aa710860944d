/*
 * Copies the running flag, cache URL and three counters between a RecoveryStatus and JSON, using
 * the field names as keys.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.RecoveryStatus}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.RecoveryStatus} original class using Vert.x codegen.
 */
public class RecoveryStatusConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, RecoveryStatus obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            // Keys are matched exactly; unknown keys are ignored and a value of the wrong JSON
            // type, including JSON null, is skipped so the field keeps its current value.
            switch (member.getKey()) {
                case "blocksRecovered":
                    if (member.getValue() instanceof Number) {
                        obj.setBlocksRecovered(((Number)member.getValue()).longValue());
                    }
                    break;
                case "cacheUrl":
                    if (member.getValue() instanceof String) {
                        obj.setCacheUrl((String)member.getValue());
                    }
                    break;
                case "running":
                    if (member.getValue() instanceof Boolean) {
                        obj.setRunning(((Boolean)member.getValue()).booleanValue());
                    }
                    break;
                case "sizeAddedToQueue":
                    if (member.getValue() instanceof Number) {
                        // A numeric value is truncated to a long, so 512.9 is read as 512.
                        obj.setSizeAddedToQueue(((Number)member.getValue()).longValue());
                    }
                    break;
                case "sizeRecovered":
                    if (member.getValue() instanceof Number) {
                        obj.setSizeRecovered(((Number)member.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(RecoveryStatus obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(RecoveryStatus obj, java.util.Map<String, Object> json) {
        json.put("blocksRecovered", obj.getBlocksRecovered());
        // cacheUrl is the only field that can be absent from the output; readers get null back,
        // matching the object's default.
        if (obj.getCacheUrl() != null) {
            json.put("cacheUrl", obj.getCacheUrl());
        }
        // The flag and the counters are always written, so a stopped recovery appears as running
        // false with its counts, even when they are 0, rather than as missing keys.
        json.put("running", obj.isRunning());
        json.put("sizeAddedToQueue", obj.getSizeAddedToQueue());
        json.put("sizeRecovered", obj.getSizeRecovered());
    }
}
