/*
 * Converts a MetricsEvent to and from JSON as eight lists of TimestampedValue plus the eventType
 * string. Each JSON key is bound to one property pair whose name differs from the key. For
 * example, bandwidthUsageReadPoints goes through setSyncingShares and getSyncingShares, and
 * usedSpacePoints through setUnmountedShares and getUnmountedShares. readEntries rebuilds each
 * list from a JSON array. writeMap, reached through writeJson, turns each non-null list back into
 * an array under the same key, so a round trip keeps each list on its key.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.MetricsEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.MetricsEvent} original class using Vert.x codegen.
 */
public class ServerStatsEventConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Entries are handled one at a time in iteration order. Keys outside the nine listed are
   * ignored, and a known key whose value has the wrong type leaves that property as it was.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, MetricsEvent ctr) {
    for (java.util.Map.Entry<String, Object> entry : in) {
      switch (entry.getKey()) {
        case "bandwidthUsageReadPoints":
          // Only a JsonArray value is accepted; any other value skips this key.
          if (entry.getValue() instanceof JsonArray) {
            // A fresh list is built and set as a whole, so the property is replaced, not appended
            // to. An empty array yields an empty list, not null.
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              // Array items that are not JSON objects are dropped silently, so [{...}, 3, null,
              // {...}] produces a two-element list. Each kept object goes to the TimestampedValue
              // JSON constructor.
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setSyncingShares(list);
          }
          break;
        case "bandwidthUsageWritePoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setIdleShares(list);
          }
          break;
        case "downloadQueuePoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setReadyShares(list);
          }
          break;
        case "eventType":
          // The type is parsed from its string form by ServerEventType.deserialize; writeMap
          // produces that form with ServerEventType.serialize.
          if (entry.getValue() instanceof String) {
            ctr.setType(io.zalnetia.common.model.events.ServerEventType.deserialize((String)entry.getValue()));
          }
          break;
        case "freeSpacePoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setMountedShares(list);
          }
          break;
        case "throughputReadPoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setPendingShares(list);
          }
          break;
        case "throughputWritePoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setFailedShares(list);
          }
          break;
        case "uploadQueuePoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setErrorShares(list);
          }
          break;
        case "usedSpacePoints":
          if (entry.getValue() instanceof JsonArray) {
            java.util.ArrayList<io.zalnetia.common.model.TimestampedValue> list = new java.util.ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.TimestampedValue((JsonObject)item));
            });
            ctr.setUnmountedShares(list);
          }
          break;
      }
    }
  }

  public static void writeJson(MetricsEvent in, JsonObject json) {
    // Writes straight into the JsonObject's backing map, so existing entries with the same keys
    // are overwritten and all other entries are kept.
    writeMap(in, json.getMap());
  }

  /**
   * Each list is written only when it is non-null. An empty list becomes an empty JSON array, so
   * on reading it comes back as an empty list rather than staying unset.
   */
  public static void writeMap(MetricsEvent in, Map<String, Object> json) {
    if (in.getSyncingShares() != null) {
      JsonArray array = new JsonArray();
      // Each element is turned into JSON by its own toJson, giving an array of objects that
      // readEntries can rebuild with the TimestampedValue constructor.
      in.getSyncingShares().forEach(item -> array.add(item.toJson()));
      json.put("bandwidthUsageReadPoints", array);
    }
    if (in.getIdleShares() != null) {
      JsonArray array = new JsonArray();
      in.getIdleShares().forEach(item -> array.add(item.toJson()));
      json.put("bandwidthUsageWritePoints", array);
    }
    if (in.getReadyShares() != null) {
      JsonArray array = new JsonArray();
      in.getReadyShares().forEach(item -> array.add(item.toJson()));
      json.put("downloadQueuePoints", array);
    }
    // The type is written as its serialized string, and left out when it is null.
    if (in.getType() != null) {
      json.put("eventType", ServerEventType.serialize(in.getType()));
    }
    if (in.getMountedShares() != null) {
      JsonArray array = new JsonArray();
      in.getMountedShares().forEach(item -> array.add(item.toJson()));
      json.put("freeSpacePoints", array);
    }
    if (in.getPendingShares() != null) {
      JsonArray array = new JsonArray();
      in.getPendingShares().forEach(item -> array.add(item.toJson()));
      json.put("throughputReadPoints", array);
    }
    if (in.getFailedShares() != null) {
      JsonArray array = new JsonArray();
      in.getFailedShares().forEach(item -> array.add(item.toJson()));
      json.put("throughputWritePoints", array);
    }
    if (in.getErrorShares() != null) {
      JsonArray array = new JsonArray();
      in.getErrorShares().forEach(item -> array.add(item.toJson()));
      json.put("uploadQueuePoints", array);
    }
    if (in.getUnmountedShares() != null) {
      JsonArray array = new JsonArray();
      in.getUnmountedShares().forEach(item -> array.add(item.toJson()));
      json.put("usedSpacePoints", array);
    }
      }
}
