/*
 * Holds the requested settings for a cache: its location, an optional total space, and whether to
 * use all available space, with JSON conversion. The converter handles the flag and total space,
 * and the JSON constructor builds the concrete location from its nested type tag, the same way as
 * the other location-bearing models in this package.
 */
package io.zalnetia.common.model.cache;

import io.zalnetia.common.model.location.CacheLocation;
import io.zalnetia.common.model.location.FeCacheLocationType;
import io.zalnetia.common.model.location.LocalCacheLocation;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * Settings of a cache.
 */
@DataObject(generateConverter = true)
public class FeCacheSettings {
  private CacheLocation location;
  /**
   * Nullable: null means no total space was given, and the converter then omits the key.
   */
  private Long totalSpace;
  private boolean useAllAvailableSpace;

  /**
   * useAllAvailableSpace is unboxed into a primitive field, so passing null throws
   * NullPointerException.
   */
  public FeCacheSettings(CacheLocation location, Long totalSpace, Boolean useAllAvailableSpace) {
    this.location = location;
    this.totalSpace = totalSpace;
    this.useAllAvailableSpace = useAllAvailableSpace;
  }

  public FeCacheSettings(JsonObject json) {
    FeCacheSettingsConverter.fromJson(json, this);
    // A missing location object or an unrecognized type leaves the location null.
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
    FeCacheSettingsConverter.toJson(this, json);
    return json;
  }

  public CacheLocation getLocation() {
    return location;
  }

  public void setLocation(CacheLocation location) {
    this.location = location;
  }

  public Long getTotalSpace() {
    return totalSpace;
  }

  public void setTotalSpace(Long totalSpace) {
    this.totalSpace = totalSpace;
  }

  public boolean isUseAllAvailableSpace() {
    return useAllAvailableSpace;
  }

  public void setUseAllAvailableSpace(boolean useAllAvailableSpace) {
    this.useAllAvailableSpace = useAllAvailableSpace;
  }
}
