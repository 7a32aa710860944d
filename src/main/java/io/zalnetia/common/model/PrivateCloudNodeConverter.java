/*
 * Converts a PrivateCloudNode to and from JSON, covering its own cloudId and the base node's id,
 * name, providerId, ttfb and type. cloudId and type travel as strings through the serialize and
 * deserialize helpers of FeCloudId and FeVolumeNodeType.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class PrivateCloudNodeConverter {

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Applies recognised keys to the node in place. Entries of the wrong type and unknown keys are
   * ignored, and absent keys leave fields as they were. This lets it run after the base
   * constructor has already read the same JSON.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> volumeNodeEntries, PrivateCloudNode privateCloudNode) {

    for (Map.Entry<String, Object> volumeNodeEntry : volumeNodeEntries) {
      switch (volumeNodeEntry.getKey()) {
        case "cloudId":
          if (volumeNodeEntry.getValue() instanceof String) {
            privateCloudNode.setCloudId(FeCloudId.deserialize((String) volumeNodeEntry.getValue()));
          }
          break;
        case "id":
          if (volumeNodeEntry.getValue() instanceof String) {
            privateCloudNode.setId((String) volumeNodeEntry.getValue());
          }
          break;
        case "name":
          if (volumeNodeEntry.getValue() instanceof String) {
            privateCloudNode.setName((String) volumeNodeEntry.getValue());
          }
          break;
        case "providerId":
          if (volumeNodeEntry.getValue() instanceof String) {
            privateCloudNode.setProviderId((String) volumeNodeEntry.getValue());
          }
          break;
        case "ttfb":
          if (volumeNodeEntry.getValue() instanceof Number) {
            // Any Number is cut to int, so 120.5 becomes 120.
            privateCloudNode.setTtfb(((Number) volumeNodeEntry.getValue()).intValue());
          }
          break;
        case "type":
          if (volumeNodeEntry.getValue() instanceof String) {
            privateCloudNode.setType(FeVolumeNodeType.deserialize((String) volumeNodeEntry.getValue()));
          }
          break;
        default:
        }
    }
  }

  public static void toJson(PrivateCloudNode privateCloudNode, JsonObject json) {
    toMap(privateCloudNode, json.getMap());
  }

  /**
   * Object-valued fields are written only when non-null, but ttfb is put every time, so the output
   * always contains a ttfb key.
   */
  public static void toMap(PrivateCloudNode privateCloudNode, Map<String, Object> map) {
    if (privateCloudNode.getCloudId() != null) {
      map.put("cloudId", FeCloudId.serialize(privateCloudNode.getCloudId()));
    }
    if (privateCloudNode.getId() != null) {
      map.put("id", privateCloudNode.getId());
    }
    if (privateCloudNode.getName() != null) {
      map.put("name", privateCloudNode.getName());
    }
    if (privateCloudNode.getProviderId() != null) {
      map.put("providerId", privateCloudNode.getProviderId());
    }
    map.put("ttfb", privateCloudNode.getTtfb());
    if (privateCloudNode.getType() != null) {
      map.put("type", FeVolumeNodeType.serialize(privateCloudNode.getType()));
    }
  }
}
