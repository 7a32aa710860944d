/*
 * Converts an FeOnPremNode to and from JSON. readEntries dispatches on the key and applies string
 * values directly. It turns the "protocol" and "type" strings into values through the deserialize
 * methods of FeOnPremNodeProtocol and FeVolumeNodeType, and narrows any Number under "ttfb" to an
 * int. writeMap reverses this, writing non-null fields and using the matching serialize methods.
 * The node's address travels under the JSON key "nodePath" in both directions.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class VolumeNodeConverter {

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

    /**
     * Updates the given object in place, in iteration order. Keys not listed, and values of the
     * wrong type including JSON null, are ignored.
     */
    public static void readEntries(Iterable<Map.Entry<String, Object>> entries, FeOnPremNode obj) {
        for (java.util.Map.Entry<String, Object> e : entries) {
            switch (e.getKey()) {
                case "id" -> {
                    if (e.getValue() instanceof String) {
                        obj.setId((String) e.getValue());
                    }
                }
                case "name" -> {
                    if (e.getValue() instanceof String) {
                        obj.setName((String) e.getValue());
                    }
                }
                case "nodePath" -> {
                    if (e.getValue() instanceof String) {
                        obj.setAddress((String) e.getValue());
                    }
                }
                case "protocol" -> {
                    if (e.getValue() instanceof String) {
                        obj.setProtocol(FeOnPremNodeProtocol.deserialize((String) e.getValue()));
                    }
                }
                case "providerId" -> {
                    if (e.getValue() instanceof String) {
                        obj.setProviderId((String) e.getValue());
                    }
                }
                case "ttfb" -> {
                    if (e.getValue() instanceof Number) {
                        // Any Number is accepted and narrowed with intValue, so a fractional 12.7
                        // becomes 12 and a Long beyond the int range wraps around.
                        obj.setTtfb(((Number) e.getValue()).intValue());
                    }
                }
                case "type" -> {
                    if (e.getValue() instanceof String) {
                        obj.setType(FeVolumeNodeType.deserialize((String) e.getValue()));
                    }
                }
            }
        }
    }

    public static void writeJson(FeOnPremNode obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    public static void writeMap(FeOnPremNode obj, Map<String, Object> map) {
        if (obj.getId() != null) {
            map.put("id", obj.getId());
        }
        if (obj.getName() != null) {
            map.put("name", obj.getName());
        }
        if (obj.getAddress() != null) {
            map.put("nodePath", obj.getAddress());
        }
        if (obj.getProtocol() != null) {
            map.put("protocol", FeOnPremNodeProtocol.serialize(obj.getProtocol()));
        }
        if (obj.getProviderId() != null) {
            map.put("providerId", obj.getProviderId());
        }
        // ttfb is put without a null check, so its key is always present; the other keys appear
        // only when their values are non-null.
        map.put("ttfb", obj.getTtfb());
        if (obj.getType() != null) {
            map.put("type", FeVolumeNodeType.serialize(obj.getType()));
        }
    }
}
