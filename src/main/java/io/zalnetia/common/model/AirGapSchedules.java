/*
 * Wraps a list of WeekDaySchedule entries for JSON transfer. AirGapSchedulesConverter moves the
 * list to and from the "airGapScheduleList" key, and each entry goes through WeekDaySchedule's own
 * JSON constructor and toJson.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.WeekDaySchedule;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class AirGapSchedules {

  public AirGapSchedules(final List<WeekDaySchedule> schedules) {
    // The list is kept as passed, not copied, so later changes made by the caller show through
    // here.
    this.schedules = schedules;
  }

  public AirGapSchedules(JsonObject source) {
    AirGapSchedulesConverter.readEntries(source, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    AirGapSchedulesConverter.writeJson(this, json);
    return json;
  }
  
  private List<WeekDaySchedule> schedules;

  public List<WeekDaySchedule> getSchedules() {
    return schedules;
  }

  public void setSchedules(List<WeekDaySchedule> schedules) {
    this.schedules = schedules;
  }
}
