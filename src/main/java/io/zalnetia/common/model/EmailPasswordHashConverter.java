package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * JSON mapping for ValueHolder: its value travels under the key "emailPasswordHash", the hash
 * the CLI sends to unlock a session.
 */
public class EmailPasswordHashConverter {

    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, ValueHolder obj) {
        for (Map.Entry<String, Object> member : json) {
            if ("emailPasswordHash".equals(member.getKey()) && member.getValue() instanceof String) {
                obj.setValue((String) member.getValue());
            }
        }
    }

    public static void writeToJson(ValueHolder obj, JsonObject json) {
        if (obj.getValue() != null) {
            json.put("emailPasswordHash", obj.getValue());
        }
    }
}
