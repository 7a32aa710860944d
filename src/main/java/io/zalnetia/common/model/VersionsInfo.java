/*
 * Carries a single int count of versions. VersionsInfoConverter converts it to and from JSON under
 * the "versions" key.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class VersionsInfo {

  public VersionsInfo(final int versions) {
    this.versions = versions;
  }

  public VersionsInfo(final JsonObject source) {
    // If the JSON has no numeric "versions" entry, versions stays at the int default of 0.
    VersionsInfoConverter.readEntries(source, this);
  }

  public JsonObject toJson() {
    final JsonObject json = new JsonObject();
    VersionsInfoConverter.writeJson(this, json);
    return json;
  }

  private int versions;

  public int getVersions() {
    return versions;
  }

  public void setVersions(int versions) {
    this.versions = versions;
  }
}
