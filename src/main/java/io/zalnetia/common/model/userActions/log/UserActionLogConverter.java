/*
 * Converts a UserActionLog to and from JSON, storing the type as its lowercase string value and
 * the message as is. fillFromEntries routes values through the object's setters, and writeToJson
 * writes into the JsonObject's backing map via writeToMap.
 */
package io.zalnetia.common.model.userActions.log;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.log.UserActionLog}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.log.UserActionLog} original class using Vert.x codegen.
 */
public class UserActionLogConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  public static void fillFromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, UserActionLog obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "message":
          if (entry.getValue() instanceof String) {
            obj.setMessage((String)entry.getValue());
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            // deserialize returns null for an unknown value, which setType rejects with
            // NullPointerException. One bad type therefore stops the fill partway, possibly after
            // the message has been set.
            obj.setType(FeUserActionLogType.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeToJson(UserActionLog obj, JsonObject json) {
    writeToMap(obj, (java.util.Map<String, Object>)json.getMap());
  }

  /**
   * These null checks matter because the JSON constructor can leave either field null.
   */
  public static void writeToMap(UserActionLog obj, java.util.Map<String, Object> json) {
    if (obj.getMessage() != null) {
      json.put("message", obj.getMessage());
    }
    if (obj.getType() != null) {
      json.put("type", FeUserActionLogType.serialize(obj.getType()));
    }
  }
}
