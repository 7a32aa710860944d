/*
 * Reads and writes Dispersion fields from and to JSON key by key, keeping the enum in its
 * serialized string form.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class DispersionConverter {
    private final static Base64.Decoder decoder;
    private final static Base64.Encoder encoder;

    static {
        decoder = JsonUtil.BASE64_DECODER;
        encoder = JsonUtil.BASE64_ENCODER;
    }

    /**
     * Walks every entry, so a JsonObject can be passed in directly. Unknown keys and values that
     * are not strings are skipped, which leaves the field as it was.
     */
    public static void readEntries(Iterable<Map.Entry<String, Object>> iterable, Dispersion outInstance) {
        for (Map.Entry<String, Object> memberEntry : iterable) {
            switch (memberEntry.getKey()) {
                case "location":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setLocation((String) memberEntry.getValue());
                    }
                    break;
                case "type":
                    if (memberEntry.getValue() instanceof String) {
                        outInstance.setDispersionType(FeVolumeDispersionType.deserialize((String) memberEntry.getValue()));
                    }
                    break;
            }
        }
    }

    /**
     * Writes through the JsonObject's backing map, so the entries land in the caller's object.
     */
    public static void writeJson(Dispersion obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    public static void writeMap(Dispersion obj, Map<String, Object> json) {
        // Null fields are left out rather than written as JSON null, and readEntries treats a
        // missing key the same way.
        if (obj.getLocation() != null) {
            json.put("location", obj.getLocation());
        }
        if (obj.getDispersionType() != null) {
            json.put("type", FeVolumeDispersionType.serialize(obj.getDispersionType()));
        }
    }
}
