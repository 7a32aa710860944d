/*
 * Copies BrandingSettings to and from JSON using key names that match the property names.
 * readEntries walks the entries, dispatches on the key and calls a setter only when the value is a
 * String, so unknown keys and mistyped values are silently ignored. writeMap puts only the
 * non-null properties. writeJson writes straight into the JsonObject's own map through writeMap.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class BrandingSettingsConverter {

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

    /**
     * Applies entries onto an existing object in iteration order, so fields not mentioned keep
     * their current values. A key whose value is JSON null is skipped because null fails
     * instanceof. Example: {"logoUrl": "a.png", "primaryColor": 5} sets logoUrl and leaves
     * primaryColor unchanged.
     */
    public static void readEntries(Iterable<Map.Entry<String, Object>> entries, BrandingSettings obj) {
        for (java.util.Map.Entry<String, Object> e : entries) {
            switch (e.getKey()) {
                case "domainOrigin" -> {
                    if (e.getValue() instanceof String) {
                        obj.setDomainOrigin((String) e.getValue());
                    }
                }
                case "downloadLink" -> {
                    if (e.getValue() instanceof String) {
                        obj.setDownloadLink((String) e.getValue());
                    }
                }
                case "faviconUrl" -> {
                    if (e.getValue() instanceof String) {
                        obj.setFaviconUrl((String) e.getValue());
                    }
                }
                case "logoUrl" -> {
                    if (e.getValue() instanceof String) {
                        obj.setLogoUrl((String) e.getValue());
                    }
                }
                case "pageTitle" -> {
                    if (e.getValue() instanceof String) {
                        obj.setPageTitle((String) e.getValue());
                    }
                }
                case "primaryColor" -> {
                    if (e.getValue() instanceof String) {
                        obj.setPrimaryColor((String) e.getValue());
                    }
                }
                case "secondaryColor" -> {
                    if (e.getValue() instanceof String) {
                        obj.setSecondaryColor((String) e.getValue());
                    }
                }
            }
        }
    }

    public static void writeJson(BrandingSettings obj, JsonObject json) {
        // json.getMap() is the JsonObject's backing map, so writeMap's puts appear in json
        // directly. Keys with the same names already in json are overwritten, and any other keys
        // are left as they are.
        writeMap(obj, json.getMap());
    }

    /**
     * A null property produces no key at all rather than a JSON null; readEntries treats a missing
     * key the same way on the way back.
     */
    public static void writeMap(BrandingSettings obj, Map<String, Object> map) {
        if (obj.getDomainOrigin() != null) {
            map.put("domainOrigin", obj.getDomainOrigin());
        }
        if (obj.getDownloadLink() != null) {
            map.put("downloadLink", obj.getDownloadLink());
        }
        if (obj.getFaviconUrl() != null) {
            map.put("faviconUrl", obj.getFaviconUrl());
        }
        if (obj.getLogoUrl() != null) {
            map.put("logoUrl", obj.getLogoUrl());
        }
        if (obj.getPageTitle() != null) {
            map.put("pageTitle", obj.getPageTitle());
        }
        if (obj.getPrimaryColor() != null) {
            map.put("primaryColor", obj.getPrimaryColor());
        }
        if (obj.getSecondaryColor() != null) {
            map.put("secondaryColor", obj.getSecondaryColor());
        }
    }
}
