/*
 * Pairs a Volume with a list of warning strings for JSON transfer. VolumeReportConverter stores
 * the volume as a nested object under "feVolume" and the warnings as a string array.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.Volume;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class VolumeReport {

  public VolumeReport(final Volume volume, final List<String> warnings) {
    // Both arguments are kept by reference with no null check. A null list means the "warnings"
    // key is left out of the JSON.
    this.volume = volume;
    this.warnings = warnings;
  }

  public VolumeReport(final JsonObject source) {
    // Missing or mistyped entries leave volume or warnings null.
    VolumeReportConverter.readEntries(source, this);
  }

  public JsonObject toJson() {
    final JsonObject json = new JsonObject();
    VolumeReportConverter.writeJson(this, json);
    return json;
  }

  
  private Volume volume;

  public Volume getVolume() {
    return volume;
  }

  public void setVolume(Volume volume) {
    this.volume = volume;
  }
  
  private List<String> warnings;

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }
}
