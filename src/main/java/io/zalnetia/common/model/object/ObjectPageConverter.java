package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converts an ObjectPage to and from JSON. fillFromEntries reads the two marker strings and turns
 * each JSON object in the objects array into an FeObject through its JsonObject constructor.
 * writeMap does the reverse through each FeObject's toJson, writing one key for each non-null
 * field into the JsonObject's backing map.
 */
public class ObjectPageConverter {


    public  static void fillFromEntries(Iterable<Map.Entry<String, Object>> in, ObjectPage out) {
        for (Map.Entry<String,Object >entry:in) {
            switch (entry.getKey()) {
                case "nextMarkerBackward":
                    // A marker that is not a string, JSON null included, is ignored, and the field
                    // keeps its value.
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setNextMarkerBackward((String)(entry.getValue()));
                    }
                    break;
                case "nextMarkerForward":
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setNextMarkerForward((String)(entry.getValue()));
                    }
                    break;
                case "objects":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        java.util.ArrayList<io.zalnetia.common.model.object.FeObject> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof JsonObject)
                                list.add(new FeObject((JsonObject)item));
                        });
                        // The new list replaces any earlier one, even when it is empty.
                        out.setObjects(list);
                    }
                    break;
            }
        }
    }

    public  static void writeJson(ObjectPage in, JsonObject out) {
        writeMap(in, out.getMap());
    }

    /**
     * Null fields add no key and leave any existing key in out unchanged.
     */
    public  static void writeMap(ObjectPage in, Map<String,Object> out) {
        if (in.getNextMarkerBackward() != null) {
            out.put("nextMarkerBackward", in.getNextMarkerBackward());
        }
        if (in.getNextMarkerForward() != null) {
            out.put("nextMarkerForward", in.getNextMarkerForward());
        }
        if (in.getObjects() != null) {
            JsonArray array = new JsonArray();
            // Each element is converted through its own toJson, so every element must be non-null.
            in.getObjects().forEach( item -> {
                array.add(item.toJson());
            });
            out.put("objects", array);
        }
    }

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;
}
