/*
 * Copies ErrorDetails fields between JSON entries and the object, matching on key name. Unknown
 * keys are skipped, and so are values whose type does not match the field.
 */
package io.zalnetia;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class MethodRequestConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * A JsonObject can be passed directly because it iterates its entries. Any Number is accepted
     * for operationId and narrowed with intValue, so 3.9 becomes 3.
     */
    public static void fromJson(Iterable<Map.Entry<String, Object>> json, ErrorDetails obj) {
        for (java.util.Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "method":
                    if (member.getValue() instanceof String) {
                        obj.setMethod((String)member.getValue());
                    }
                    break;
                case "operationId":
                    if (member.getValue() instanceof Number) {
                        obj.setOperationId(((Number)member.getValue()).intValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(ErrorDetails obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * Writes into the given map, so other keys already in it are kept. operationId is always
     * written; method is written only when non-null.
     */
    public static void toJson(ErrorDetails obj, java.util.Map<String, Object> json) {
        if (obj.getMethod() != null) {
            json.put("method", obj.getMethod());
        }
        json.put("operationId", obj.getOperationId());
    }
}
