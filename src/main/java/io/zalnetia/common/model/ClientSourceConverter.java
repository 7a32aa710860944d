/*
 * Maps ClientSource to and from JSON. readEntries sets each of the three string properties when
 * its key holds a String, and parses creationDate from an ISO-8601 instant string. writeMap writes
 * only the non-null properties and formats the instant back with the same ISO_INSTANT formatter,
 * so the two directions round-trip.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

public class ClientSourceConverter {

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

    public static void readEntries(Iterable<Map.Entry<String, Object>> entries, ClientSource obj) {
        for (Map.Entry<String, Object> e : entries) {
            switch (e.getKey()) {
                case "uri" -> {
                    if (e.getValue() instanceof String) {
                        obj.setUri((String) e.getValue());
                    }
                }
                case "source" -> {
                    if (e.getValue() instanceof String) {
                        obj.setSource((String) e.getValue());
                    }
                }
                case "clientBus" -> {
                    if (e.getValue() instanceof String) {
                        obj.setClientBus((String) e.getValue());
                    }
                }
                case "creationDate" -> {
                    if (e.getValue() instanceof String) {
                        // A string that is not in ISO_INSTANT form makes parse throw
                        // DateTimeParseException, which escapes readEntries and the ClientSource
                        // JSON constructor. Fields already set earlier in the loop stay set on
                        // obj.
                        obj.setCreationDate(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) e.getValue())));
                    }
                }
            }
        }
    }

    public static void writeJson(ClientSource obj, JsonObject json) {
        writeMap(obj, json.getMap());
    }

    public static void writeMap(ClientSource obj, Map<String, Object> map) {
        if (obj.getClientBus() != null) {
            map.put("clientBus", obj.getClientBus());
        }
        if (obj.getCreationDate() != null) {
            // ISO_INSTANT writes the time in UTC with a trailing Z, and adds fractional-second
            // digits only when the instant has a sub-second part.
            map.put("creationDate", DateTimeFormatter.ISO_INSTANT.format(obj.getCreationDate()));
        }
        if (obj.getSource() != null) {
            map.put("source", obj.getSource());
        }
        if (obj.getUri() != null) {
            map.put("uri", obj.getUri());
        }
    }
}
