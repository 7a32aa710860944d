/*
 * Maps BucketFeatures to and from JSON under the keys isBucketVersioningEnabled and
 * isObjectLockEnabled, not the plain field names. Reading goes through fromEntries, and writing
 * goes through toJsonObject, which hands the JsonObject's backing map to toMap.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.BucketFeatures}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.BucketFeatures} original class using Vert.x codegen.
 */
public class BucketFeaturesConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Walks each entry once and skips unknown keys; a known key whose value is not a Boolean leaves
   * the field unchanged. If an Iterable repeats a key, the last matching value wins.
   */
  public static void fromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, BucketFeatures obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "isBucketVersioningEnabled":
          if (entry.getValue() instanceof Boolean) {
            obj.setBucketVersioningEnabled((Boolean)entry.getValue());
          }
          break;
        case "isObjectLockEnabled":
          if (entry.getValue() instanceof Boolean) {
            obj.setObjectLockEnabled((Boolean)entry.getValue());
          }
          break;
      }
    }
  }

  /**
   * Writes straight into the JsonObject's own map, so other keys already there are kept and the
   * two flag keys are overwritten.
   */
  public static void toJsonObject(BucketFeatures obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(BucketFeatures obj, java.util.Map<String, Object> map) {
      map.put("isBucketVersioningEnabled", obj.isBucketVersioningEnabled());
      map.put("isObjectLockEnabled", obj.isObjectLockEnabled());
  }
}
