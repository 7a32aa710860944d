/*
 * Holds the fields that every job data source shares and moves them to and from Vert.x JSON. The
 * sealed clause lets only LocalJobSource, S3JobSource and SmbJobSource extend it. Both the JSON
 * constructor and toJson pass the work to FeJobSourceBaseConverter, so the JSON key names live
 * there, not here. appendTo adds a one-row summary to a table the caller owns, and toString
 * renders the JSON form as a two-column key/value table.
 */
package io.zalnetia.common.model.location;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public abstract sealed class FeJobSourceBase permits LocalJobSource, S3JobSource, SmbJobSource {

  private String id;
  private String name;
  private String description;
  private FeJobSourceType type;
  /**
   * A primitive, so it is 0 when the JSON has no usage key, and toJson always writes it.
   */
  private int usage;
  private FeJobSourceConnectionState connectionState;
  private String connectionError;

  public FeJobSourceBase(String id, String name, String description, FeJobSourceType type, int usage, FeJobSourceConnectionState connectionState, String connectionError) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.usage = usage;
    this.connectionState = connectionState;
    this.connectionError = connectionError;
  }

  /**
   * Fields start null (usage 0) and take only keys whose value has the expected type, so a missing
   * or mistyped key leaves that field unset.
   */
  public FeJobSourceBase(JsonObject json) {
    FeJobSourceBaseConverter.fromEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    FeJobSourceBaseConverter.toJson(this, json);
    return json;
  }

  /**
   * @return id of job data source
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return name of job data source
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public FeJobSourceType getType() {
    return type;
  }

  public void setType(FeJobSourceType type) {
    this.type = type;
  }

  public int getUsage() {
    return usage;
  }

  public void setUsage(int usage) {
    this.usage = usage;
  }

  public FeJobSourceConnectionState getConnectionState() {
    return connectionState;
  }

  public void setConnectionState(FeJobSourceConnectionState connectionState) {
    this.connectionState = connectionState;
  }

  public String getConnectionError() {
    return connectionError;
  }

  public void setConnectionError(String connectionError) {
    this.connectionError = connectionError;
  }

  /**
   * Adds four cells in this order: name, type value, usage, connection state. type and
   * connectionState must be non-null, or the calls on them throw NullPointerException.
   */
  public void appendTo(TextTable tb) {
    tb
        .addCell(name)
        .addCell(type.getValue())
        .addIntCell(usage)
        .addCell(connectionState.toString())
        ;
  }

  /**
   * The source's details as `show` prints them: one row per field of its JSON form.
   */
  @Override
  public String toString() {
    TextTable table = new TextTable(2);
    // Walks the JSON form rather than the fields, so every key that toJson produces becomes a row.
    toJson().forEach(entry -> {
      // Skips the id and any null value. For example, name "a" and usage 0 with no other fields
      // give two rows: name|a and usage|0.
      if (entry.getValue() != null && !entry.getKey().equals("id")) {
        table.addCell(entry.getKey()).addCell(entry.getValue().toString());
      }
    });
    return table.toString();
  }

}
