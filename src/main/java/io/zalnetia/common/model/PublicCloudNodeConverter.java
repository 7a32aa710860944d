/*
 * Converts PublicCloudNode, including the fields it inherits from VolumeNode, to and from a flat
 * JSON object. cloudId and type pass through their types' serialize and deserialize helpers, and
 * location travels as a nested JSON object. toJsonObject delegates to toMap, which writes into the
 * JsonObject's backing map.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.PublicCloudNode}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.PublicCloudNode} original class using Vert.x codegen.
 */
public class PublicCloudNodeConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Matches each entry by key. Unknown keys are ignored, and a value of the wrong JSON type leaves
   * the field as it was.
   */
  public static void fromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, PublicCloudNode obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "cloudId":
          if (entry.getValue() instanceof String) {
            obj.setCloudId(FeCloudId.deserialize((String)entry.getValue()));
          }
          break;
        case "id":
          if (entry.getValue() instanceof String) {
            obj.setId((String)entry.getValue());
          }
          break;
        case "location":
          // location must be a nested JSON object; a string or any other value is skipped.
          if (entry.getValue() instanceof JsonObject) {
            obj.setLocation(new FeLocation((JsonObject)entry.getValue()));
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            obj.setName((String)entry.getValue());
          }
          break;
        case "providerId":
          if (entry.getValue() instanceof String) {
            obj.setProviderId((String)entry.getValue());
          }
          break;
        case "ttfb":
          // Accepts any Number and truncates it with intValue, so 120.9 becomes 120. The key is
          // ttfb, not the constructor's ttfbMs.
          if (entry.getValue() instanceof Number) {
            obj.setTtfb(((Number)entry.getValue()).intValue());
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            obj.setType(FeVolumeNodeType.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void toJsonObject(PublicCloudNode obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * Null reference fields are left out of the map instead of being written as JSON null, so a
   * round trip through fromEntries leaves them unset.
   */
  public static void toMap(PublicCloudNode obj, java.util.Map<String, Object> map) {
    if (obj.getCloudId() != null) {
      map.put("cloudId", FeCloudId.serialize(obj.getCloudId()));
    }
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
    if (obj.getLocation() != null) {
      map.put("location", obj.getLocation().toJson());
    }
    if (obj.getName() != null) {
      map.put("name", obj.getName());
    }
    if (obj.getProviderId() != null) {
      map.put("providerId", obj.getProviderId());
    }
      // ttfb is written without a null check, so it is always present in the output.
      map.put("ttfb", obj.getTtfb());
    if (obj.getType() != null) {
      map.put("type", FeVolumeNodeType.serialize(obj.getType()));
    }
  }
}
