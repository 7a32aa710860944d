/*
 * Pairs an upload and a download throttle schedule list. The JSON constructor and toJson delegate
 * to ThrottlingSchedulesConverter, and a list left null is omitted from the JSON.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class ThrottlingSchedules {


  private List<ThrottleSchedule> uploadThrottlingSchedule;
  private List<ThrottleSchedule> downloadThrottlingSchedule;

  /**
   * Stores the given list references directly, and either may be null.
   */
  public ThrottlingSchedules(List<ThrottleSchedule> uploadThrottlingSchedule, List<ThrottleSchedule> downloadThrottlingSchedule) {
    this.uploadThrottlingSchedule = uploadThrottlingSchedule;
    this.downloadThrottlingSchedule = downloadThrottlingSchedule;
  }

  /**
   * A list whose key is missing or holds a non-array value stays null.
   */
  public ThrottlingSchedules(JsonObject json) {
    ThrottlingSchedulesConverter.readEntries(json, this);
  }

  /**
   * Each call builds a new JsonObject.
   */
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    ThrottlingSchedulesConverter.toJson(this, json);
    return json;
  }

  public List<ThrottleSchedule> getUploadThrottlingSchedule() {
    return uploadThrottlingSchedule;
  }

  public void setUploadThrottlingSchedule(List<ThrottleSchedule> uploadThrottlingSchedule) {
    this.uploadThrottlingSchedule = uploadThrottlingSchedule;
  }

  public List<ThrottleSchedule> getDownloadThrottlingSchedule() {
    return downloadThrottlingSchedule;
  }

  public void setDownloadThrottlingSchedule(List<ThrottleSchedule> downloadThrottlingSchedule) {
    this.downloadThrottlingSchedule = downloadThrottlingSchedule;
  }

}
