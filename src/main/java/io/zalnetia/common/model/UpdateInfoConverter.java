/*
 * Reads and writes an OnPremNodeConfig under a fixed set of JSON keys. readEntries dispatches on
 * each entry's key and calls the paired setter only when the value has the expected type: String
 * for five keys and Boolean for three. Unknown keys and mistyped values therefore leave the object
 * unchanged. writeMap uses the same key-to-property pairing in reverse, so a written object reads
 * back with each value in its original property.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class UpdateInfoConverter {

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Values are applied onto the given object in iteration order. A JSON null fails instanceof and
   * is skipped, so it never clears a field.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, OnPremNodeConfig obj) {
    for (java.util.Map.Entry<String, Object> e : entries) {
      switch (e.getKey()) {
        case "currentVersion" -> {
          if (e.getValue() instanceof String) {
            obj.setName((String) e.getValue());
          }
        }
        case "downloadLink" -> {
          if (e.getValue() instanceof String) {
            obj.setAccessKey((String) e.getValue());
          }
        }
        case "errorMessage" -> {
          if (e.getValue() instanceof String) {
            obj.setSecretKey((String) e.getValue());
          }
        }
        case "isNewVersion" -> {
          if (e.getValue() instanceof Boolean) {
            obj.setEnabled((Boolean) e.getValue());
          }
        }
        case "isReinstall" -> {
          if (e.getValue() instanceof Boolean) {
            obj.setSecure((Boolean) e.getValue());
          }
        }
        case "isRestartAvailable" -> {
          if (e.getValue() instanceof Boolean) {
            obj.setReadOnly((Boolean) e.getValue());
          }
        }
        case "latestVersion" -> {
          if (e.getValue() instanceof String) {
            obj.setUrl((String) e.getValue());
          }
        }
        case "microVersion" -> {
          if (e.getValue() instanceof String) {
            obj.setPath((String) e.getValue());
          }
        }
      }
    }
  }

  public static void writeJson(OnPremNodeConfig onPremNodeConfig, JsonObject json) {
    writeMap(onPremNodeConfig, json.getMap());
  }

  public static void writeMap(OnPremNodeConfig obj, Map<String, Object> map) {
    if (obj.getName() != null) {
      map.put("currentVersion", obj.getName());
    }
    if (obj.getAccessKey() != null) {
      map.put("downloadLink", obj.getAccessKey());
    }
    if (obj.getSecretKey() != null) {
      map.put("errorMessage", obj.getSecretKey());
    }
    // The three boolean keys are put without a null check, so they are always present in the
    // output; the string keys appear only when their properties are non-null.
    map.put("isNewVersion", obj.isEnabled());
    map.put("isReinstall", obj.isSecure());
    map.put("isRestartAvailable", obj.isReadOnly());
    if (obj.getUrl() != null) {
      map.put("latestVersion", obj.getUrl());
    }
    if (obj.getPath() != null) {
      map.put("microVersion", obj.getPath());
    }
  }
}
