package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;

/**
 * A cache in a local folder, with the disk that holds it when known.
 */
public class LocalCacheLocation extends CacheLocation {

  private String path;
  private String diskName;

  public LocalCacheLocation(String path, String diskName) {
    super(FeCacheLocationType.LOCAL);
    this.path = path;
    this.diskName = diskName;
  }

  public LocalCacheLocation(JsonObject json) {
    this(json.getString("path"), json.getString("diskName"));
  }

  @Override
  protected void writeFields(JsonObject json) {
    putIfSet(json, "path", path);
    putIfSet(json, "diskName", diskName);
  }

  public String getPath() {
    return path;
  }

  public String getDiskName() {
    return diskName;
  }

  @Override
  public String getFullUrl() {
    return path;
  }
}
