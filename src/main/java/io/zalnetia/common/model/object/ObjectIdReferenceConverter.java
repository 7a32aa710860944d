/*
 * Copies objectId between an ObjectIdReference and JSON. fillFromEntries sets fields on an
 * instance passed in, and writeJson passes the JsonObject's backing map to writeMap, so writing
 * changes that JsonObject in place.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ObjectIdReferenceConverter {


    public  static void fillFromEntries(Iterable<Map.Entry<String, Object>> in, ObjectIdReference out) {
        for (Map.Entry<String,Object >entry:in) {
            switch (entry.getKey()) {
                case "objectId":
                    // Only string values are taken. Numbers, booleans and JSON null are skipped
                    // without error.
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setObjectId((String)(entry.getValue()));
                    }
                    break;
            }
        }
    }

    public  static void writeJson(ObjectIdReference in, JsonObject out) {
        writeMap(in, out.getMap());
    }

    public  static void writeMap(ObjectIdReference in, Map<String,Object> out) {
        // A null id writes nothing, so an objectId key already in out is not removed.
        if (in.getObjectId() != null) {
            out.put("objectId", in.getObjectId());
        }
    }

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;
}
