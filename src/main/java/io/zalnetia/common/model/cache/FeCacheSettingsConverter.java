/*
 * Copies the whole-disk flag and optional total space between a FeCacheSettings and JSON; the
 * nested location is written here but read back by the FeCacheSettings JSON constructor.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.FeCacheSettings}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.FeCacheSettings} original class using Vert.x codegen.
 */
public class FeCacheSettingsConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, FeCacheSettings obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "isUseAllAvailableSpace":
                    if (member.getValue() instanceof Boolean) {
                        obj.setUseAllAvailableSpace(((Boolean)member.getValue()).booleanValue());
                    }
                    break;
                case "totalSpace":
                    if (member.getValue() instanceof Number) {
                        // A numeric total space is boxed into a Long, truncating fractions; a
                        // missing key or non-number leaves the previous value, which is null for
                        // an object built from JSON.
                        obj.setTotalSpace(((Number)member.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(FeCacheSettings obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(FeCacheSettings obj, java.util.Map<String, Object> json) {
        json.put("isUseAllAvailableSpace", obj.isUseAllAvailableSpace());
        if (obj.getLocation() != null) {
            json.put("location", obj.getLocation().toJson());
        }
        // A null total space is omitted rather than written as JSON null, and reading the result
        // back restores null.
        if (obj.getTotalSpace() != null) {
            json.put("totalSpace", obj.getTotalSpace());
        }
    }
}
