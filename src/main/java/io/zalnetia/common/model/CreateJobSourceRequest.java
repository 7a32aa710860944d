package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

/**
 * A request to create or edit a file-sync job source. The JSON form carries the fields that are
 * set; a field left null on an edit keeps the stored value.
 */
public abstract sealed class CreateJobSourceRequest permits CreateJobSmbSourceRequest, CreateJobS3SourceRequest {

  private final String name;
  private final String description;

  protected CreateJobSourceRequest(String name, String description) {
    this.name = name;
    this.description = description;
  }

  protected CreateJobSourceRequest(JsonObject json) {
    this(json.getString("name"), json.getString("description"));
  }

  /**
   * Reads a create request: "type" S3 (in any case) gives an S3 source, anything else an SMB one.
   */
  public static CreateJobSourceRequest fromJson(JsonObject json) {
    return "S3".equalsIgnoreCase(json.getString("type"))
        ? new CreateJobS3SourceRequest(json)
        : new CreateJobSmbSourceRequest(json);
  }

  /** The "type" tag of the JSON form, or null when the endpoint tells the kind. */
  protected abstract String type();

  protected abstract void writeFields(JsonObject json);

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    put(json, "type", type());
    put(json, "name", name);
    put(json, "description", description);
    writeFields(json);
    return json;
  }

  static void put(JsonObject json, String key, Object value) {
    if (value != null) {
      json.put(key, value);
    }
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
