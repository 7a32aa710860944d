/*
 * Describes one cache: its id, state, location, byte usage and whether it may use the whole disk,
 * with JSON conversion and two text renderings. Scalar fields and the state go through the
 * generated converter, while the JSON constructor rebuilds the location itself from its type tag,
 * since the converter does not pick a concrete location class. describe adds one row of location
 * name, usage percentage and state to a caller's table; toString builds a standalone two-column
 * table.
 */
package io.zalnetia.common.model.cache;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.location.CacheLocation;
import io.zalnetia.common.model.location.FeCacheLocationType;
import io.zalnetia.common.model.location.LocalCacheLocation;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeCache {
  private String id;
  private FeCacheState state;
  private CacheLocation location;
  private long usedSpace;
  private long totalSpace;
  private boolean useAllAvailableSpace;

  public FeCache(String id, FeCacheState state, CacheLocation location, long usedSpace, long totalSpace, boolean useAllAvailableSpace) {
    this.id = id;
    this.state = state;
    this.location = location;
    this.usedSpace = usedSpace;
    this.totalSpace = totalSpace;
    this.useAllAvailableSpace = useAllAvailableSpace;
  }

  /**
   * Scalar fields and state are set first by the converter; the location is then instantiated from
   * the nested "type" string, LOCAL or SMB, and any other value falls through without setting it.
   */
  public FeCache(JsonObject json) {
    FeCacheConverter.fromJson(json, this);
    JsonObject locationJson = json.getJsonObject("location");
    if (locationJson != null) {
      FeCacheLocationType type = FeCacheLocationType.fromValue(locationJson.getString("type"));
      if (type != null) {
        switch (type) {
        case LOCAL:
          this.location = new LocalCacheLocation(locationJson);
          break;
        case SMB:
          this.location = new SmbCacheLocation(locationJson);
          break;
        default:
          break;
        }
      }
    }
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    FeCacheConverter.toJson(this, json);
    return json;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public FeCacheState getState() {
    return state;
  }

  public void setState(FeCacheState state) {
    this.state = state;
  }

  public CacheLocation getLocation() {
    return location;
  }

  public void setLocation(CacheLocation location) {
    this.location = location;
  }

  public long getUsedSpace() {
    return usedSpace;
  }

  public void setUsedSpace(long usedSpace) {
    this.usedSpace = usedSpace;
  }

  public long getTotalSpace() {
    return totalSpace;
  }

  public void setTotalSpace(long totalSpace) {
    this.totalSpace = totalSpace;
  }

  public boolean isUseAllAvailableSpace() {
    return useAllAvailableSpace;
  }

  public void setUseAllAvailableSpace(boolean useAllAvailableSpace) {
    this.useAllAvailableSpace = useAllAvailableSpace;
  }

  /**
   * Integer percentage of totalSpace in use, rounded to nearest: 3 used of 8 total gives 300 / 8 =
   * 37.5, rounded to 38. A total of 0 reports 100 instead of dividing by zero. The multiplication
   * by 100 is done in long before the float cast.
   */
  private int usagePercent() {
    return totalSpace == 0 ? 100 : Math.round((float) (usedSpace * 100) / totalSpace);
  }

  public String getLocationName() {
    // The location stays unset when the JSON carries none or an unknown type
    return location == null ? null : location.getFullUrl();
  }

  /**
   * Requires state to be set; a null location only yields a null first cell.
   */
  public void describe(TextTable t) {
    t.addCell(this.getLocationName()).addCell(this.usagePercent() + "%").addCell(this.state.getValue());
  }

  @Override
  public String toString() {
    TextTable table = new TextTable(2);
    table.addCell("Location").addCell(this.location.toString());
    table.addCell("State").addCell(this.state.getValue());
    table.addCell("Whole disk").addBooleanCell(this.useAllAvailableSpace);
    table.addCell("Total space").addCell(ByteSizes.formatBytes(this.totalSpace));
    table.addCell("Used space").addCell(ByteSizes.formatBytes(this.usedSpace));
    return table.toString();
  }
}
