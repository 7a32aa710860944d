/*
 * Pairs a log type with a message and converts to and from JSON through UserActionLogConverter.
 * The typed constructor and both setters reject null for either field.
 */
package io.zalnetia.common.model.userActions.log;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

@DataObject(generateConverter = true)
public class UserActionLog {
  private FeUserActionLogType type;
  private String message;

  public UserActionLog(FeUserActionLogType type, String message) {
    this.type = Objects.requireNonNull(type);
    this.message = Objects.requireNonNull(message);
  }

  /**
   * A key missing from jsonObject leaves its field null, because the null checks only run when a
   * setter is called. An unrecognized type string makes deserialize return null, so setType throws
   * NullPointerException.
   */
  public UserActionLog(JsonObject jsonObject) {
    UserActionLogConverter.fillFromEntries(jsonObject, this);
  }


  public JsonObject toJson() {
    JsonObject jsonObject = new JsonObject();
    UserActionLogConverter.writeToJson(this, jsonObject);
    return jsonObject;
  }

  public FeUserActionLogType getType() {
    return type;
  }

  public void setType(FeUserActionLogType type) {
    this.type = Objects.requireNonNull(type);
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = Objects.requireNonNull(message);
  }
}
