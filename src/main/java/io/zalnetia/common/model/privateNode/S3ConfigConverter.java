/*
 * Maps an S3Config to and from JSON key-value pairs, one key per property under the same name.
 * fillFromEntries reads entries into the config's setters; a JsonObject can be passed directly, as
 * the S3Config JSON constructor does. writeToJson fills a JsonObject by passing its backing map to
 * writeToMap. The two directions use the same value types, so a config written out and read into a
 * fresh S3Config has the same non-null values.
 */
package io.zalnetia.common.model.privateNode;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.privateNode.S3Config}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.privateNode.S3Config} original class using Vert.x codegen.
 */
public class S3ConfigConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Each key is matched exactly, case included, so "AccessKey" is ignored. Unknown keys and values
   * of the wrong type are skipped without error, and a JSON null never clears an existing value.
   */
  public static void fillFromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, S3Config obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "accessKey":
          if (entry.getValue() instanceof String) {
            obj.setAccessKey((String)entry.getValue());
          }
          break;
        case "bucketName":
          if (entry.getValue() instanceof String) {
            obj.setBucketName((String)entry.getValue());
          }
          break;
        case "endpoint":
          if (entry.getValue() instanceof String) {
            obj.setEndpoint((String)entry.getValue());
          }
          break;
        case "isChunkedUpload":
          // The three flags accept only real Boolean values. A JSON string such as "false" or the
          // number 0 fails the instanceof check, and the flag keeps its previous value.
          if (entry.getValue() instanceof Boolean) {
            obj.setIsChunkedUpload((Boolean)entry.getValue());
          }
          break;
        case "isPathStyle":
          if (entry.getValue() instanceof Boolean) {
            obj.setIsPathStyle((Boolean)entry.getValue());
          }
          break;
        case "isSsl":
          if (entry.getValue() instanceof Boolean) {
            obj.setIsSsl((Boolean)entry.getValue());
          }
          break;
        case "region":
          if (entry.getValue() instanceof String) {
            obj.setRegion((String)entry.getValue());
          }
          break;
        case "secretKey":
          if (entry.getValue() instanceof String) {
            obj.setSecretKey((String)entry.getValue());
          }
          break;
        case "useGlobalProxy":
          if (entry.getValue() instanceof Boolean) {
            obj.setUseGlobalProxy((Boolean)entry.getValue());
          }
          break;
      }
    }
  }

  public static void writeToJson(S3Config obj, JsonObject json) {
    // Writes straight into the JsonObject's own map, so existing keys in json survive unless a
    // non-null property overwrites them.
    writeToMap(obj, (java.util.Map<String, Object>)json.getMap());
  }

  /**
   * Keys are added in alphabetical order and only for non-null properties. Every value is written
   * in the same type (String or Boolean) that fillFromEntries accepts back.
   */
  public static void writeToMap(S3Config obj, java.util.Map<String, Object> json) {
    if (obj.getAccessKey() != null) {
      json.put("accessKey", obj.getAccessKey());
    }
    if (obj.getBucketName() != null) {
      json.put("bucketName", obj.getBucketName());
    }
    if (obj.getEndpoint() != null) {
      json.put("endpoint", obj.getEndpoint());
    }
    if (obj.getIsChunkedUpload() != null) {
      json.put("isChunkedUpload", obj.getIsChunkedUpload());
    }
    if (obj.getIsPathStyle() != null) {
      json.put("isPathStyle", obj.getIsPathStyle());
    }
    if (obj.getIsSsl() != null) {
      json.put("isSsl", obj.getIsSsl());
    }
    if (obj.getRegion() != null) {
      json.put("region", obj.getRegion());
    }
    if (obj.getSecretKey() != null) {
      json.put("secretKey", obj.getSecretKey());
    }
    if (obj.getUseGlobalProxy() != null) {
      json.put("useGlobalProxy", obj.getUseGlobalProxy());
    }
  }
}
