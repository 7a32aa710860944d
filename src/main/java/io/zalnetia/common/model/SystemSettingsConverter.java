/*
 * Maps SystemSettings to and from a flat JSON object. The boolean fields use keys prefixed with
 * "is", such as isRestartRequired, and the other keys match the field names. fromEntries copies
 * matching, correctly typed values through the setters. toJsonObject delegates to toMap on the
 * JsonObject's backing map.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.SystemSettings}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.SystemSettings} original class using Vert.x codegen.
 */
public class SystemSettingsConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Dispatches each entry by key. Unknown keys, proxyPassword among them, are skipped, and a value
   * of the wrong type leaves the field unchanged.
   */
  public static void fromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, SystemSettings obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "dataParallelThreads":
          if (entry.getValue() instanceof Number) {
            obj.setDataParallelThreads(((Number)entry.getValue()).intValue());
          }
          break;
        case "dataSyncActionWorkers":
          if (entry.getValue() instanceof Number) {
            // intValue truncates fractions and wraps values outside the int range, so 2.5 becomes
            // 2.
            obj.setDataSyncActionWorkers(((Number)entry.getValue()).intValue());
          }
          break;
        case "dataSyncReadBufferSize":
          if (entry.getValue() instanceof Number) {
            obj.setDataSyncReadBufferSize(((Number)entry.getValue()).intValue());
          }
          break;
        // Only a real JSON boolean is accepted; the string "true" is ignored.
        case "isRestartAvailable":
          if (entry.getValue() instanceof Boolean) {
            obj.setRestartAvailable((Boolean)entry.getValue());
          }
          break;
        case "isRestartRequired":
          if (entry.getValue() instanceof Boolean) {
            obj.setRestartRequired((Boolean)entry.getValue());
          }
          break;
        case "logCurrentSize":
          if (entry.getValue() instanceof Number) {
            // Sizes are read with longValue, which keeps whole numbers up to Long.MAX_VALUE
            // exactly.
            obj.setLogCurrentSize(((Number)entry.getValue()).longValue());
          }
          break;
        case "logMaxSize":
          if (entry.getValue() instanceof Number) {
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
        case "proxyPort":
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
   * Writes into the JsonObject in place; toJsonWithoutFileSync relies on this and then removes the
   * dataSync keys.
   */
  public static void toJsonObject(SystemSettings obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * Nullable fields are added only when non-null; primitive fields are written unconditionally.
   */
  public static void toMap(SystemSettings obj, java.util.Map<String, Object> map) {
    if (obj.getDataParallelThreads() != null) {
      map.put("dataParallelThreads", obj.getDataParallelThreads());
    }
      // These four keys are always present, with 0 or false for values that were never set.
      map.put("dataSyncActionWorkers", obj.getDataSyncActionWorkers());
      map.put("dataSyncReadBufferSize", obj.getDataSyncReadBufferSize());
      map.put("isRestartAvailable", obj.isRestartAvailable());
      map.put("isRestartRequired", obj.isRestartRequired());
    if (obj.getLogCurrentSize() != null) {
      map.put("logCurrentSize", obj.getLogCurrentSize());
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
    if (obj.getProxyPort() != null) {
      map.put("proxyPort", obj.getProxyPort());
    }
    if (obj.getProxyUser() != null) {
      map.put("proxyUser", obj.getProxyUser());
    }
  }
}
