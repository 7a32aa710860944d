/*
 * Moves a VolumeNode's five fields between JSON and the object through its getters and setters, so
 * it works on any concrete subclass. The strings are copied directly, and ttfb is any JSON number
 * narrowed to int. The type travels as a string through FeVolumeNodeType serialize and
 * deserialize.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link VolumeNode}.
 *
 *  NOTE: This class has been automatically generated from the {@link VolumeNode} original class using Vert.x codegen.
 */
public class VolumeNodeConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * A key that is absent, or whose value has an unexpected type, leaves that field as it was
   * instead of failing.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> json, VolumeNode obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
          }
          break;
        case "name":
          if (member.getValue() instanceof String) {
            obj.setName((String)member.getValue());
          }
          break;
        case "providerId":
          if (member.getValue() instanceof String) {
            obj.setProviderId((String)member.getValue());
          }
          break;
        case "ttfb":
          if (member.getValue() instanceof Number) {
            // intValue truncates, so 12.9 becomes 12, and a number beyond the int range keeps only
            // its low 32 bits.
            obj.setTtfb(((Number)member.getValue()).intValue());
          }
          break;
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType(FeVolumeNodeType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void toJson(VolumeNode obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(VolumeNode obj, java.util.Map<String, Object> map) {
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
    if (obj.getName() != null) {
      map.put("name", obj.getName());
    }
    if (obj.getProviderId() != null) {
      map.put("providerId", obj.getProviderId());
    }
    // ttfb is always written, so a node that was never given one appears with 0. The string fields
    // and the type are omitted when null.
    map.put("ttfb", obj.getTtfb());
    if (obj.getType() != null) {
      map.put("type", FeVolumeNodeType.serialize(obj.getType()));
    }
  }
}
