/*
 * Maps SignedRequest to and from JSON under the keys method and nonce. It accepts only string
 * values on read and skips null fields on write.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class SignedRequestConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * A JSON null, a number or any other non-string value for either key is skipped, leaving the
     * existing field untouched.
     */
    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, SignedRequest obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "method":
                    if (member.getValue() instanceof String) {
                        obj.setMethod((String)member.getValue());
                    }
                    break;
                case "nonce":
                    if (member.getValue() instanceof String) {
                        obj.setNonce((String)member.getValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(SignedRequest obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * The null checks keep absent fields absent, so a round trip through toJson and the JSON
     * constructor keeps null instead of writing a JSON null.
     */
    public static void toJson(SignedRequest obj, java.util.Map<String, Object> json) {
        if (obj.getMethod() != null) {
            json.put("method", obj.getMethod());
        }
        if (obj.getNonce() != null) {
            json.put("nonce", obj.getNonce());
        }
    }
}
