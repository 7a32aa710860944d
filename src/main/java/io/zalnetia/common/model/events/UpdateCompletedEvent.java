/*
 * Carries the result of an update as an UPDATE_COMPLETED server event: the app version, the name
 * of the downloaded file and an error message, each a nullable string. It is built either from
 * those three values or from JSON through UpdateCompletedEventConverter, which also produces its
 * JSON form.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class UpdateCompletedEvent extends ServerEvent {
  private String appVersion;
  private String downloadedFileName;
  private String errorMessage;

  /**
   * The fileName argument is stored as downloadedFileName, which is also its JSON key.
   */
  public UpdateCompletedEvent(String appVersion, String fileName, String errorMessage) {
    super(ServerEventType.UPDATE_COMPLETED);
    this.appVersion = appVersion;
    this.downloadedFileName = fileName;
    this.errorMessage = errorMessage;
  }

  /**
   * The three strings start as null, so any of them missing from the JSON stays null.
   */
  public UpdateCompletedEvent(JsonObject json) {
    super(json);
    UpdateCompletedEventConverter.readEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    UpdateCompletedEventConverter.writeJson(this, json);
    return json;
  }

  public String getAppVersion() {
    return this.appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public String getDownloadedFileName() {
    return this.downloadedFileName;
  }

  public void setDownloadedFileName(String downloadedFileName) {
    this.downloadedFileName = downloadedFileName;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

}
