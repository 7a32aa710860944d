/*
 * Reads and writes the "versions" number of a VersionsInfo.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class VersionsInfoConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, VersionsInfo versionsInfo) {
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "versions":
          // Any Number is accepted and narrowed with intValue. So 3.8 becomes 3, and a long of
          // 2147483648 wraps to -2147483648.
          if (entry.getValue() instanceof Number) {
            versionsInfo.setVersions(((Number)entry.getValue()).intValue());
          }
          break;
      }
    }
  }

  public static void writeJson(VersionsInfo versionsInfo, JsonObject out) {
    writeMap(versionsInfo, out.getMap());
  }

  public static void writeMap(VersionsInfo versionsInfo, Map<String, Object> map) {
    // A primitive int is never null, so the key is always written, including 0.
    map.put("versions", versionsInfo.getVersions());
  }
}
