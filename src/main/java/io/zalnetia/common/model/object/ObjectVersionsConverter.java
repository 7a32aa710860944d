package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converts ObjectVersions to and from JSON. fillFromEntries reads objectId as a string and
 * versionIds as an array of numbers narrowed to int, and calls the setters only with non-null
 * values, so the setters' null checks never fire from this path. writeJson passes the JsonObject's
 * backing map to writeMap, which writes each non-null field and copies the version list into a new
 * JsonArray.
 */
public class ObjectVersionsConverter {


    public  static void fillFromEntries(Iterable<Map.Entry<String, Object>> in, ObjectVersions out) {
        for (Map.Entry<String,Object >entry:in) {
            switch (entry.getKey()) {
                case "objectId":
                    // A non-string or JSON null value is skipped, so the setter's null check is
                    // never triggered here.
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setObjectId((String)(entry.getValue()));
                    }
                    break;
                case "versionIds":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        // Each Number is narrowed with intValue and other items are dropped, so
                        // [1, 2.5, "x"] gives [1, 2]. Order and duplicates are kept.
                        java.util.ArrayList<java.lang.Integer> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof Number)
                                list.add(((Number)item).intValue());
                        });
                        // The built list is never null, even for an empty JSON array, so this call
                        // always passes the setter's check.
                        out.setVersionIds(list);
                    }
                    break;
            }
        }
    }

    public  static void writeJson(ObjectVersions in, JsonObject out) {
        writeMap(in, out.getMap());
    }

    public  static void writeMap(ObjectVersions in, Map<String,Object> out) {
        // When the constructor stored a null id, no objectId key is written, and any existing one
        // in out stays.
        if (in.getObjectId() != null) {
            out.put("objectId", in.getObjectId());
        }
        if (in.getVersionIds() != null) {
            JsonArray array = new JsonArray();
            in.getVersionIds().forEach( item -> {
                // Version ids are copied in list order into a fresh array, so later changes to the
                // list do not affect the JSON.
                array.add(item);
            });
            out.put("versionIds", array);
        }
    }

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;
}
