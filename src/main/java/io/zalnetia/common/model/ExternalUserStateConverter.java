/*
 * Converts ExternalUserState to and from JSON under the single key "externalUser".
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ExternalUserStateConverter {

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

    public static void readEntries(Iterable<Map.Entry<String, Object>> entries, ExternalUserState obj) {
        for (java.util.Map.Entry<String, Object> e : entries) {
            switch (e.getKey()) {
                case "externalUser" -> {
                    // Only a real Boolean is accepted; a string "true", a number 1 or a JSON null
                    // is ignored and leaves the flag unchanged.
                    if (e.getValue() instanceof Boolean) {
                        obj.setExternalUser((Boolean) e.getValue());
                    }
                }
            }
        }
    }

    public static void writeJson(ExternalUserState obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    public static void writeMap(ExternalUserState obj, Map<String, Object> map) {
        // Written without a check because the primitive cannot be null, so the output always
        // contains the key, including when the value is false.
        map.put("externalUser", obj.isExternalUser());
    }
}
