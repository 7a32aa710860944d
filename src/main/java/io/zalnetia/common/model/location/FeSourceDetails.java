/*
 * Describes where a job reads its data from: the source kind, the source's id, a path, a URL with
 * any validation error for it, and the source's connection state. FeSourceDetailsConverter handles
 * the JSON conversion, and two helpers classify the source by type for callers that branch on SMB
 * or on local-on-Windows.
 */
package io.zalnetia.common.model.location;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import jnr.posix.util.Platform;

@DataObject(generateConverter = true)
public class FeSourceDetails {

  private FeJobSourceType type;
  private String sourceId;
  private String path;
  private String url;
  private String urlValidationError;
  private FeJobSourceConnectionState sourceConnectionState;

  public FeSourceDetails(FeJobSourceType type, String sourceId, String path, String url, String urlValidationError, FeJobSourceConnectionState sourceConnectionState) {
    this.type = type;
    this.sourceId = sourceId;
    this.path = path;
    this.url = url;
    this.urlValidationError = urlValidationError;
    this.sourceConnectionState = sourceConnectionState;
  }

  /**
   * Constructor from JSON
   *
   * @param json the JSON
   */
  public FeSourceDetails(JsonObject json) {
    // A field with no matching key, or with a value of the wrong type, stays null.
    FeSourceDetailsConverter.fromEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    FeSourceDetailsConverter.toJson(this, json);
    return json;
  }


  public FeJobSourceType getType() {
    return type;
  }

  public void setType(FeJobSourceType type) {
    this.type = type;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrlValidationError() {
    return urlValidationError;
  }

  public void setUrlValidationError(String urlValidationError) {
    this.urlValidationError = urlValidationError;
  }

  public FeJobSourceConnectionState getSourceConnectionState() {
    return sourceConnectionState;
  }

  public void setSourceConnectionState(FeJobSourceConnectionState sourceConnectionState) {
    this.sourceConnectionState = sourceConnectionState;
  }

  public boolean isWindowsLocalOrSmb() {
    // True for every SMB source, and for a LOCAL source only when jnr-posix reports that the JVM
    // runs on Windows. LOCAL on Linux gives false, and a null type gives false.
    return (type == FeJobSourceType.LOCAL && Platform.IS_WINDOWS) || (type == FeJobSourceType.SMB);
  }

  public boolean isSmb() {
    return type == FeJobSourceType.SMB;
  }

  @Override
  public String toString() {
    // Falls back to the literal "source" when no URL is set, so the result is never null.
    return url != null ? url : "source";
  }
}
