/*
 * Holds a log type and two instants named as the bounds of a time window, any of which may be
 * null. It converts to and from JSON through UserActionLogFilterConverter, with the instants
 * carried as ISO-8601 strings.
 */
package io.zalnetia.common.model.userActions.log;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true)
public class UserActionLogFilter {
  private FeUserActionLogType type;
  private Instant notBefore;
  private Instant notAfter;

  /**
   * Unlike UserActionLog, no argument here must be non-null, and notBefore is not compared with
   * notAfter.
   */
  public UserActionLogFilter(FeUserActionLogType type, Instant notBefore, Instant notAfter) {
    this.type = type;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  /**
   * Keys missing from jsonObject leave their fields null.
   */
  public UserActionLogFilter(JsonObject jsonObject) {
    UserActionLogFilterConverter.fillFromEntries(jsonObject, this);
  }

  public JsonObject toJson() {
    JsonObject jsonObject = new JsonObject();
    UserActionLogFilterConverter.writeToJson(this, jsonObject);
    return jsonObject;
  }

  public FeUserActionLogType getType() {
    return type;
  }

  public void setType(FeUserActionLogType type) {
    this.type = type;
  }

  public Instant getNotBefore() {
    return notBefore;
  }

  public void setNotBefore(Instant notBefore) {
    this.notBefore = notBefore;
  }

  public Instant getNotAfter() {
    return notAfter;
  }

  public void setNotAfter(Instant notAfter) {
    this.notAfter = notAfter;
  }
}
