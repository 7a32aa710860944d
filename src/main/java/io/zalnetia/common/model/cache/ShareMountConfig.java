/*
 * Holds the fields for reaching a share (hostname, domain, shareName, username, password,
 * relativePath) plus two space settings, as a Vert.x data object. The JsonObject constructor and
 * toJson both go through ShareMountConfigConverter. A field added here reaches JSON only once the
 * converter handles its key.
 */
package io.zalnetia.common.model.cache;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ShareMountConfig {

  private String hostname;
  private String domain;
  private String shareName;
  private String username;
  private String password;
  private String relativePath;
  private Long totalSpace;
  /**
   * Boxed, so null means unset and the converter leaves it out of JSON. It travels under the key
   * isUseAllAvailableSpace, not under the field name.
   */
  private Boolean useAllAvailableSpace;

  /**
   * Sets only the two space fields. The connection strings stay null until their setters run, and
   * null fields are omitted by toJson.
   */
  public ShareMountConfig(Long totalSpace , Boolean useAllAvailableSpace ){
    this.totalSpace = totalSpace;
    this.useAllAvailableSpace = useAllAvailableSpace;
  }

  /**
   * Every field starts null, then each recognised key whose value has the expected type is copied
   * in. A missing or mistyped key leaves its field null.
   */
  public ShareMountConfig(JsonObject json) {
    ShareMountConfigConverter.readEntries(json, this);
  }



  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    ShareMountConfigConverter.writeJson(this, result);
    return result;
  }


  public Long getTotalSpace() {
    return totalSpace;
  }

  public void setTotalSpace(Long totalSpace) {
    this.totalSpace = totalSpace;
  }

  public Boolean getUseAllAvailableSpace() {
    return useAllAvailableSpace;
  }

  public void setUseAllAvailableSpace(Boolean useAllAvailableSpace) {
    this.useAllAvailableSpace = useAllAvailableSpace;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getShareName() {
    return shareName;
  }

  public void setShareName(String shareName) {
    this.shareName = shareName;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }



}
