/*
 * Maps VersionRef to and from JSON under the keys objectId and versionId. readEntries applies only
 * a string id and a numeric version. writeMap always writes the version and writes the id only
 * when it is present.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class VersionRefConverter {
  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, VersionRef obj) {
    java.util.Iterator<java.util.Map.Entry<String, Object>> iter = jsonEntries.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Object> member = iter.next();
      // Unknown keys, and values of the wrong type, are ignored and leave the current fields in
      // place.
      switch (member.getKey()) {
        case "objectId":
          if (member.getValue() instanceof String) {
            // Only a String reaches setObjectId, so its null check cannot fail from here.
            obj.setObjectId((String)member.getValue());
          }
          break;
        case "versionId":
          if (member.getValue() instanceof Number) {
            // intValue narrows any Number, so a version sent as 4.0 is stored as 4.
            obj.setVersionId(((Number)member.getValue()).intValue());
          }
          break;
      }
    }
  }

  public static void writeJson(VersionRef obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(VersionRef obj, Map<String, Object> json) {
    // The id can be null only on an object built from JSON without it. In that case the key is
    // left out.
    if (obj.getObjectId() != null) {
      json.put("objectId", obj.getObjectId());
    }
    // The version is a primitive, so it is always written, 0 included.
    json.put("versionId", obj.getVersionId());
  }
}
