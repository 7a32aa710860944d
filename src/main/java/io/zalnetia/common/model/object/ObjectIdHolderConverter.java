/*
 * Moves the objectId field between an ObjectIdHolder and JSON. fillFromEntries fills an instance
 * that already exists, and writeJson writes through writeMap straight into the JsonObject's
 * backing map.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ObjectIdHolderConverter {


    public  static void fillFromEntries(Iterable<Map.Entry<String, Object>> in, ObjectIdHolder out) {
        for (Map.Entry<String,Object >entry:in) {
            switch (entry.getKey()) {
                case "objectId":
                    // Non-string values, JSON null among them, are ignored, so out keeps its
                    // current id.
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setObjectId((String)(entry.getValue()));
                    }
                    break;
            }
        }
    }

    public  static void writeJson(ObjectIdHolder in, JsonObject out) {
        writeMap(in, out.getMap());
    }

    public  static void writeMap(ObjectIdHolder in, Map<String,Object> out) {
        // When the id is null, out gets no objectId key and any earlier value there survives.
        if (in.getObjectId() != null) {
            out.put("objectId", in.getObjectId());
        }
    }

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;
}
