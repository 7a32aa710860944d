/*
 * Maps a UserActionLogFilter to and from JSON, turning the two instants into ISO-8601 UTC strings
 * and the type into its lowercase value. fillFromEntries parses matching String entries into the
 * filter's setters, and writeToJson fills the JsonObject's backing map through writeToMap.
 */
package io.zalnetia.common.model.userActions.log;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.log.UserActionLogFilter}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.log.UserActionLogFilter} original class using Vert.x codegen.
 */
public class UserActionLogFilterConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  public static void fillFromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, UserActionLogFilter obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "notAfter":
          if (entry.getValue() instanceof String) {
            // The string must be in ISO_INSTANT form. One that is not throws
            // DateTimeParseException out of this method, after any entries seen earlier have
            // already been set.
            obj.setNotAfter(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) entry.getValue())));
          }
          break;
        case "notBefore":
          if (entry.getValue() instanceof String) {
            obj.setNotBefore(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) entry.getValue())));
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            // An unknown type string yields null from deserialize. setType stores that null
            // without a check, leaving the filter with no type.
            obj.setType(FeUserActionLogType.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeToJson(UserActionLogFilter obj, JsonObject json) {
    writeToMap(obj, (java.util.Map<String, Object>)json.getMap());
  }

  public static void writeToMap(UserActionLogFilter obj, java.util.Map<String, Object> json) {
    if (obj.getNotAfter() != null) {
      // ISO_INSTANT formats in UTC with a trailing Z, so the strings written here parse back to
      // equal instants in fillFromEntries.
      json.put("notAfter", DateTimeFormatter.ISO_INSTANT.format(obj.getNotAfter()));
    }
    if (obj.getNotBefore() != null) {
      json.put("notBefore", DateTimeFormatter.ISO_INSTANT.format(obj.getNotBefore()));
    }
    if (obj.getType() != null) {
      json.put("type", FeUserActionLogType.serialize(obj.getType()));
    }
  }
}
