/*
 * Maps TrashEntry to and from JSON. The two Instant fields travel as ISO-8601 strings, dtime stays
 * in epoch milliseconds, and the current flag uses the key isCurrent. readEntries applies only
 * values of the expected type. writeMap always writes the primitive fields and skips the nullable
 * ones when they are null.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

public class TrashEntryConverter {
  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, TrashEntry obj) {
    java.util.Iterator<java.util.Map.Entry<String, Object>> iter = jsonEntries.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Object> member = iter.next();
      // Unknown keys, and values of the wrong type, leave the entry's field unchanged.
      switch (member.getKey()) {
        case "dtime":
          if (member.getValue() instanceof Number) {
            obj.setDtime(((Number)member.getValue()).longValue());
          }
          break;
        case "expiryTime":
          if (member.getValue() instanceof String) {
            // A string that is not an ISO instant makes parse throw DateTimeParseException, which
            // abandons the remaining entries.
            obj.setExpiryTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "id":
          if (member.getValue() instanceof Number) {
            // intValue narrows any Number, so a fractional id such as 7.9 becomes 7.
            obj.setId(((Number)member.getValue()).intValue());
          }
          break;
        case "isCurrent":
          if (member.getValue() instanceof Boolean) {
            obj.setCurrent(((Boolean)member.getValue()).booleanValue());
          }
          break;
        case "lastUpdateAt":
          if (member.getValue() instanceof String) {
            // parse never yields null, so setLastUpdateAt's null check cannot fail here. Only a
            // malformed string can fail.
            obj.setLastUpdateAt(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "size":
          if (member.getValue() instanceof Number) {
            obj.setSize(((Number)member.getValue()).longValue());
          }
          break;
        case "userEmail":
          if (member.getValue() instanceof String) {
            obj.setUserEmail((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(TrashEntry obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(TrashEntry obj, Map<String, Object> json) {
    // Primitive fields are written even at 0 or false, so a reader always finds dtime, id,
    // isCurrent and size.
    json.put("dtime", obj.getDtime());
    if (obj.getExpiryTime() != null) {
      // ISO_INSTANT writes UTC with a trailing Z, matching what readEntries parses.
      json.put("expiryTime", DateTimeFormatter.ISO_INSTANT.format(obj.getExpiryTime()));
    }
    json.put("id", obj.getId());
    json.put("isCurrent", obj.isCurrent());
    // lastUpdateAt can be null only for an entry built from JSON that lacked that key.
    if (obj.getLastUpdateAt() != null) {
      json.put("lastUpdateAt", DateTimeFormatter.ISO_INSTANT.format(obj.getLastUpdateAt()));
    }
    json.put("size", obj.getSize());
    if (obj.getUserEmail() != null) {
      json.put("userEmail", obj.getUserEmail());
    }
  }
}
