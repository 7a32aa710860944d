package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class TimestampedValueConverter {

    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, TimestampedValue obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "timestamp":
                    if (member.getValue() instanceof String) {
                        obj.setTimestamp(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) member.getValue())));
                    }
                    break;
                case "value":
                    if (member.getValue() instanceof Number) {
                        obj.setValue(((Number) member.getValue()).longValue());
                    }
                    break;
                case "flagged":
                    if (member.getValue() instanceof Boolean) {
                        obj.setFlagged((Boolean) member.getValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(TimestampedValue obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(TimestampedValue obj, java.util.Map<String, Object> json) {
        if (obj.getTimestamp() != null) {
            json.put("timestamp", DateTimeFormatter.ISO_INSTANT.format(obj.getTimestamp()));
        }
        json.put("value", obj.getValue());
        json.put("flagged", obj.isFlagged());
    }
}
