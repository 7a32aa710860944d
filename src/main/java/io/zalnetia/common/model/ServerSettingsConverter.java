/*
 * Reads and writes ServerSettings as a flat JSON object whose keys match the field names.
 * fromEntries passes matching entries to the setters, converting numbers with intValue or
 * longValue. toJsonObject hands the JsonObject's backing map to toMap, which adds only non-null
 * fields.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.ServerSettings}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.ServerSettings} original class using Vert.x codegen.
 */
public class ServerSettingsConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Ignores unknown keys. A known key with the wrong value type, such as a string for maxMemory,
   * leaves the field as it was, which is null on a freshly built object.
   */
  public static void fromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, ServerSettings obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "dataParallelThreads":
          if (entry.getValue() instanceof Number) {
            // Narrows any Number with intValue: a double 7.9 becomes 7, and a long 4294967297
            // wraps to 1.
            obj.setDataParallelThreads(((Number)entry.getValue()).intValue());
          }
          break;
        case "fileSyncActionWorkers":
          if (entry.getValue() instanceof Number) {
            obj.setFileSyncActionWorkers(((Number)entry.getValue()).intValue());
          }
          break;
        case "fileSyncReadBufferSize":
          if (entry.getValue() instanceof Number) {
            obj.setFileSyncReadBufferSize(((Number)entry.getValue()).intValue());
          }
          break;
        case "logMaxSize":
          if (entry.getValue() instanceof Number) {
            // Long fields use longValue, so any JSON integer that fits in a long is kept exactly.
            obj.setLogMaxSize(((Number)entry.getValue()).longValue());
          }
          break;
        case "maxMemory":
          if (entry.getValue() instanceof Number) {
            obj.setMaxMemory(((Number)entry.getValue()).longValue());
          }
          break;
        case "proxyHost":
          if (entry.getValue() instanceof String) {
            obj.setProxyHost((String)entry.getValue());
          }
          break;
        case "proxyPassword":
          if (entry.getValue() instanceof String) {
            obj.setProxyPassword((String)entry.getValue());
          }
          break;
        case "proxyPort":
          // proxyPort must be a JSON string; a numeric port such as 8080 is ignored.
          if (entry.getValue() instanceof String) {
            obj.setProxyPort((String)entry.getValue());
          }
          break;
        case "proxyUser":
          if (entry.getValue() instanceof String) {
            obj.setProxyUser((String)entry.getValue());
          }
          break;
      }
    }
  }

  /**
   * Adds keys to the given JsonObject in place; keys already there that the settings do not
   * produce are kept.
   */
  public static void toJsonObject(ServerSettings obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * A null field produces no key at all rather than a JSON null, so reading the result back yields
   * null again for that field.
   */
  public static void toMap(ServerSettings obj, java.util.Map<String, Object> map) {
    if (obj.getDataParallelThreads() != null) {
      map.put("dataParallelThreads", obj.getDataParallelThreads());
    }
    if (obj.getFileSyncActionWorkers() != null) {
      map.put("fileSyncActionWorkers", obj.getFileSyncActionWorkers());
    }
    if (obj.getFileSyncReadBufferSize() != null) {
      map.put("fileSyncReadBufferSize", obj.getFileSyncReadBufferSize());
    }
    if (obj.getLogMaxSize() != null) {
      map.put("logMaxSize", obj.getLogMaxSize());
    }
    if (obj.getMaxMemory() != null) {
      map.put("maxMemory", obj.getMaxMemory());
    }
    if (obj.getProxyHost() != null) {
      map.put("proxyHost", obj.getProxyHost());
    }
    if (obj.getProxyPassword() != null) {
      map.put("proxyPassword", obj.getProxyPassword());
    }
    if (obj.getProxyPort() != null) {
      map.put("proxyPort", obj.getProxyPort());
    }
    if (obj.getProxyUser() != null) {
      map.put("proxyUser", obj.getProxyUser());
    }
  }
}
