/*
 * Maps a CacheStateEvent to and from JSON under two keys: eventType, stored as the enum's string
 * value, and id. Reading hands the type string to ServerEventType.deserialize, and writing skips
 * null fields.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.CacheStateEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.CacheStateEvent} original class using Vert.x codegen.
 */
public class CacheStateEventConverter {

   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys other than eventType and id are ignored. A value that is not a String leaves the matching
   * field unchanged.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> entries, CacheStateEvent obj) {
    for (Map.Entry<String, Object> member : entries) {
      switch (member.getKey()) {
        case "eventType":
          // Matching is case-insensitive, so "CACHESTATE" yields CACHE_STATE. An unrecognised
          // string yields null and overwrites any type already set.
          if (member.getValue() instanceof String) {
            obj.setType(ServerEventType.deserialize((String)member.getValue()));
          }
          break;
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(CacheStateEvent obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * The null check matters because ServerEventType.serialize calls toString on its argument and
   * would throw on null.
   */
  public static void writeMap(CacheStateEvent obj, Map<String, Object> map) {
    if (obj.getType() != null) {
      map.put("eventType", ServerEventType.serialize(obj.getType()));
    }
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
  }
}
