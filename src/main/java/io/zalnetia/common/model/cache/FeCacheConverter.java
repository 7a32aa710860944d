/*
 * Copies a FeCache's id, state, space figures and whole-disk flag between the object and JSON; on
 * write it also emits the nested location and its full URL. Reading ignores "location" and
 * "fullUrl", leaving the location to the FeCache JSON constructor, so "fullUrl" is output only and
 * is recomputed from the location each time.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.FeCache}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.FeCache} original class using Vert.x codegen.
 */
public class FeCacheConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, FeCache obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "id":
                    if (member.getValue() instanceof String) {
                        obj.setId((String)member.getValue());
                    }
                    break;
                case "isUseAllAvailableSpace":
                    if (member.getValue() instanceof Boolean) {
                        obj.setUseAllAvailableSpace(((Boolean)member.getValue()).booleanValue());
                    }
                    break;
                case "state":
                    if (member.getValue() instanceof String) {
                        // The state string is matched case-insensitively by
                        // FeCacheState.fromValue, so "Active" yields ACTIVE, while an unrecognized
                        // string sets the state to null.
                        obj.setState(FeCacheState.deserialize((String)member.getValue()));
                    }
                    break;
                case "totalSpace":
                    if (member.getValue() instanceof Number) {
                        obj.setTotalSpace(((Number)member.getValue()).longValue());
                    }
                    break;
                case "usedSpace":
                    if (member.getValue() instanceof Number) {
                        obj.setUsedSpace(((Number)member.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(FeCache obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(FeCache obj, java.util.Map<String, Object> json) {
        // getLocationName returns null when no location is set, so "fullUrl" is then omitted along
        // with "location".
        if (obj.getLocationName() != null) {
            json.put("fullUrl", obj.getLocationName());
        }
        if (obj.getId() != null) {
            json.put("id", obj.getId());
        }
        json.put("isUseAllAvailableSpace", obj.isUseAllAvailableSpace());
        if (obj.getLocation() != null) {
            json.put("location", obj.getLocation().toJson());
        }
        if (obj.getState() != null) {
            // serialize writes the lower-case value string such as "removing", which fromJson maps
            // back to the same constant.
            json.put("state", FeCacheState.serialize((FeCacheState)obj.getState()));
        }
        json.put("totalSpace", obj.getTotalSpace());
        json.put("usedSpace", obj.getUsedSpace());
    }
}
