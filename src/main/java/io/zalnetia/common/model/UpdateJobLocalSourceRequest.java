package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

/**
 * Edits the name and description of a local job source; a null field keeps the stored value.
 */
public class UpdateJobLocalSourceRequest {

  private final String name;
  private final String description;

  public UpdateJobLocalSourceRequest(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public UpdateJobLocalSourceRequest(JsonObject json) {
    this(json.getString("name"), json.getString("description"));
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    if (name != null) {
      json.put("name", name);
    }
    if (description != null) {
      json.put("description", description);
    }
    return json;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
