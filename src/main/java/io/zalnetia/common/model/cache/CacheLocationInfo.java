/*
 * Pairs a cache location with a flag recording whether encryption was enabled, and converts both
 * to and from Vert.x JSON. The flag goes through the generated converter, while the location,
 * whose concrete class depends on a type tag, is rebuilt by hand in the JSON constructor.
 */
package io.zalnetia.common.model.cache;

import io.zalnetia.common.model.location.FeCacheLocationType;
import io.zalnetia.common.model.location.LocalCacheLocation;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * A cache location together with whether encryption was enabled on it.
 */
@DataObject(generateConverter = true)
public class CacheLocationInfo {
  private io.zalnetia.common.model.location.CacheLocation location;
  private boolean wasEncryptionEnabled;

  /**
   * wasEncryptionEnabled is unboxed into a primitive field, so it must not be null.
   */
  public CacheLocationInfo(io.zalnetia.common.model.location.CacheLocation location, Boolean wasEncryptionEnabled) {
    this.location = location;
    this.wasEncryptionEnabled = wasEncryptionEnabled;
  }

  public CacheLocationInfo(JsonObject json) {
    CacheLocationInfoConverter.fromJson(json, this);
    // The converter only reads the flag, so the nested location object is dispatched here on its
    // type string; a missing object or a type that fromValue does not recognize leaves the
    // location null.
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
    CacheLocationInfoConverter.toJson(this, json);
    return json;
  }

  public io.zalnetia.common.model.location.CacheLocation getLocation() {
    return location;
  }

  public void setLocation(io.zalnetia.common.model.location.CacheLocation location) {
    this.location = location;
  }

  public boolean isWasEncryptionEnabled() {
    return wasEncryptionEnabled;
  }

  public void setWasEncryptionEnabled(boolean wasEncryptionEnabled) {
    this.wasEncryptionEnabled = wasEncryptionEnabled;
  }
}
