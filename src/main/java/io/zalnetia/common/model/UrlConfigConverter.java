/*
 * Copies the url field between a UrlConfig and the url key of a JSON object.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class UrlConfigConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    /**
     * Only a String value is taken; any other key or value type is ignored.
     */
    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, UrlConfig obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "url":
                    if (member.getValue() instanceof String) {
                        obj.setUrl((String)member.getValue());
                    }
                    break;
            }
        }
    }

    public static void toJson(UrlConfig obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    /**
     * A null url writes no key at all, rather than a JSON null.
     */
    public static void toJson(UrlConfig obj, java.util.Map<String, Object> json) {
        if (obj.getUrl() != null) {
            json.put("url", obj.getUrl());
        }
    }
}
