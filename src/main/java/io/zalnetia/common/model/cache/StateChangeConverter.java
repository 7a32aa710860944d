/*
 * Copies the previous cache state between a StateChange and JSON as its state string.
 */
package io.zalnetia.common.model.cache;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.cache.StateChange}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.cache.StateChange} original class using Vert.x codegen.
 */
public class StateChangeConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromJson(Iterable<java.util.Map.Entry<String, Object>> json, StateChange obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "previousState":
                    if (member.getValue() instanceof String) {
                        // Lookup is case-insensitive, so "DISCONNECTED" gives the DISCONNECTED
                        // constant; an unknown string sets the state to null, while a non-string
                        // value leaves it unchanged.
                        obj.setPreviousState(FeCacheState.deserialize((String)member.getValue()));
                    }
                    break;
            }
        }
    }

    public static void toJson(StateChange obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(StateChange obj, java.util.Map<String, Object> json) {
        // Null is omitted instead of being serialized, since serialize calls toString on its
        // argument.
        if (obj.getPreviousState() != null) {
            json.put("previousState", FeCacheState.serialize((FeCacheState)obj.getPreviousState()));
        }
    }
}
