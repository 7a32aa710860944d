package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;

/**
 * Where a cache lives, as the API shows it. The JSON form carries a "type" tag that tells the
 * local and SMB kinds apart.
 */
public abstract class CacheLocation {

  private final FeCacheLocationType type;

  protected CacheLocation(FeCacheLocationType type) {
    this.type = type;
  }

  public FeCacheLocationType getType() {
    return type;
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.put("type", FeCacheLocationType.serialize(type));
    writeFields(json);
    return json;
  }

  protected abstract void writeFields(JsonObject json);

  /**
   * The location as one string: a local path, or an smb:// URL.
   */
  public abstract String getFullUrl();

  @Override
  public String toString() {
    return getFullUrl();
  }

  static void putIfSet(JsonObject json, String key, String value) {
    if (value != null) {
      json.put(key, value);
    }
  }
}
