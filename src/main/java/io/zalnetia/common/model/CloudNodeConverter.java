/*
 * Copies a CloudNode's own fields, and the ones it inherits from VolumeNode, between the node and
 * a flat JSON object. cloudId and type travel as strings through their serialize and deserialize
 * methods. location travels as a nested object through FeLocation's JSON constructor and toJson.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class CloudNodeConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, CloudNode node) {
    // Each recognised key is applied only when its value has the expected Java type. Other keys,
    // and values of the wrong type, are skipped and leave the node's field as it was.
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "cloudId":
          if (entry.getValue() instanceof String) {
            node.setCloudId(FeCloudId.deserialize((String)entry.getValue()));
          }
          break;
        case "id":
          if (entry.getValue() instanceof String) {
            node.setId((String)entry.getValue());
          }
          break;
        case "location":
          if (entry.getValue() instanceof JsonObject) {
            node.setLocation(new FeLocation((JsonObject)entry.getValue()));
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            node.setName((String)entry.getValue());
          }
          break;
        case "providerId":
          if (entry.getValue() instanceof String) {
            node.setProviderId((String)entry.getValue());
          }
          break;
        case "ttfb":
          // Any Number is accepted and narrowed with intValue. So 250.9 becomes 250, and a long of
          // 4294967297 wraps to 1.
          if (entry.getValue() instanceof Number) {
            node.setTtfb(((Number)entry.getValue()).intValue());
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            node.setType(FeVolumeNodeType.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(CloudNode node, JsonObject out) {
    writeMap(node, out.getMap());
  }

  /**
   * Reference fields are written only when they are non-null, so an absent value produces no key
   * rather than a JSON null.
   */
  public static void writeMap(CloudNode node, Map<String, Object> map) {
    if (node.getCloudId() != null) {
      map.put("cloudId", FeCloudId.serialize(node.getCloudId()));
    }
    if (node.getId() != null) {
      map.put("id", node.getId());
    }
    if (node.getLocation() != null) {
      map.put("location", node.getLocation().toJson());
    }
    if (node.getName() != null) {
      map.put("name", node.getName());
    }
    if (node.getProviderId() != null) {
      map.put("providerId", node.getProviderId());
    }
    // ttfb has no null check and so appears in every output, even if it was never set.
    map.put("ttfb", node.getTtfb());
    if (node.getType() != null) {
      map.put("type", FeVolumeNodeType.serialize(node.getType()));
    }
  }
}
