/*
 * Copies the encryption flag between a CacheLocationInfo and JSON members, and writes the nested
 * location JSON; reading the location back is left to the CacheLocationInfo JSON constructor.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.CacheLocationInfo}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.CacheLocationInfo} original class using Vert.x codegen.
 */
public class CacheLocationInfoConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, CacheLocationInfo obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "wasEncryptionEnabled":
                    // A value that is not a Boolean, including JSON null, is skipped, and the
                    // field keeps its current value.
                    if (member.getValue() instanceof Boolean) {
                        obj.setWasEncryptionEnabled(((Boolean)member.getValue()).booleanValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(CacheLocationInfo obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(CacheLocationInfo obj, java.util.Map<String, Object> json) {
        // The location key is omitted when no location is set, so readers must treat its absence
        // as null.
        if (obj.getLocation() != null) {
            json.put("location", obj.getLocation().toJson());
        }
        json.put("wasEncryptionEnabled", obj.isWasEncryptionEnabled());
    }
}
