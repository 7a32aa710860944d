package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class GhostSpaceEntryConverter {

    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, GhostSpaceEntry obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "releaseAt":
                    if (member.getValue() instanceof String) {
                        obj.setReleaseAt(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) member.getValue())));
                    }
                    break;
                case "value":
                    if (member.getValue() instanceof Number) {
                        obj.setValue(((Number) member.getValue()).longValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(GhostSpaceEntry obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(GhostSpaceEntry obj, java.util.Map<String, Object> json) {
        if (obj.getReleaseAt() != null) {
            json.put("releaseAt", DateTimeFormatter.ISO_INSTANT.format(obj.getReleaseAt()));
        }
        json.put("value", obj.getValue());
    }
}
