/*
 * Converts a VolumeReport to and from JSON. The nested volume uses Volume's JSON constructor and
 * toJson, and the warnings are copied as plain strings.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.Volume;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class VolumeReportConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, VolumeReport report) {
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        // The JSON key is "feVolume", not "volume", in both directions.
        case "feVolume":
          if (entry.getValue() instanceof JsonObject) {
            report.setVolume(new Volume((JsonObject)entry.getValue()));
          }
          break;
        case "warnings":
          if (entry.getValue() instanceof JsonArray) {
            // A new list replaces any existing warnings. An empty array yields an empty list.
            final ArrayList<String> list = new ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach(item -> {
              // Non-string items are dropped, so ["disk low", 7, "slow"] gives two warnings.
              if (item instanceof String) 
                list.add((String)item);
            });
            report.setWarnings(list);
          }
          break;
      }
    }
  }

  public static void writeJson(VolumeReport report, JsonObject out) {
    writeMap(report, out.getMap());
  }

  public static void writeMap(VolumeReport report, Map<String, Object> map) {
    // Null fields are skipped, so the output may lack either key.
    if (report.getVolume() != null) {
      map.put("feVolume", report.getVolume().toJson());
    }
    if (report.getWarnings() != null) {
      final JsonArray array = new JsonArray();
      report.getWarnings().forEach(item -> array.add(item));
      map.put("warnings", array);
    }
  }
}
