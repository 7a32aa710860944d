/*
 * Copies used and free space between a DiskSpace and JSON under the keys "usedSize" and
 * "freeSize", which differ from the field and getter names.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.DiskSpace}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.DiskSpace} original class using Vert.x codegen.
 */
public class DiskSpaceConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, DiskSpace obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "freeSize":
                    // Number.longValue truncates fractional input, so 1024.7 is read as 1024;
                    // non-numeric values are ignored.
                    if (member.getValue() instanceof Number) {
                        obj.setFreeSpace(((Number)member.getValue()).longValue());
                    }
                    break;
                case "usedSize":
                    if (member.getValue() instanceof Number) {
                        obj.setUsedSpace(((Number)member.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(DiskSpace obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Both longs are always written; any code reading this JSON must use the Size keys, not the
     * Space names of the getters.
     */
    public static void toJson(DiskSpace obj, java.util.Map<String, Object> json) {
        json.put("freeSize", obj.getFreeSpace());
        json.put("usedSize", obj.getUsedSpace());
    }
}
