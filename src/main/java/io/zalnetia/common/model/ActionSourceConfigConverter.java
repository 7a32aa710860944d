/*
 * Reads and writes the single "source" entry of an ActionSourceConfig. The FeActionSource is
 * turned into a string with its serialize method and back with deserialize.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ActionSourceConfigConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Unknown keys are ignored. A "source" value that is not a string is skipped, so the config
   * keeps its previous source.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, ActionSourceConfig config) {
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "source":
          if (entry.getValue() instanceof String) {
            config.setSource(FeActionSource.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(ActionSourceConfig config, JsonObject out) {
    // getMap exposes the JsonObject's own backing map, so the entries land directly in out,
    // replacing any existing "source" key there.
    writeMap(config, out.getMap());
  }

  public static void writeMap(ActionSourceConfig config, Map<String, Object> map) {
    // A null source writes nothing, so the key is absent from the output rather than set to null.
    if (config.getSource() != null) {
      map.put("source", FeActionSource.serialize(config.getSource()));
    }
  }
}
