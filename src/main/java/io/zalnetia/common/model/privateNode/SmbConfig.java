/*
 * Holds the settings for an SMB share connection: host, domain, share name and credentials, all as
 * nullable strings. Instances come from the five-argument constructor or from a JsonObject, and
 * toJson writes them back out; both JSON paths go through SmbConfigConverter.
 */
package io.zalnetia.common.model.privateNode;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class SmbConfig {
  private String hostname;
  private String domain;
  private String shareName;
  private String username;
  private String password;

  /**
   * No argument is checked, so any field may start null.
   */
  public SmbConfig(String hostname, String domain, String shareName, String username, String password) {
    this.hostname = hostname;
    this.domain = domain;
    this.shareName = shareName;
    this.username = username;
    this.password = password;
  }

  /**
   * Keys absent from jsonObject, or holding non-String values, leave the matching field null.
   */
  public SmbConfig(JsonObject jsonObject) {
    SmbConfigConverter.fillFromEntries(jsonObject, this);
  }

  /**
   * Null fields are omitted from the returned JsonObject.
   */
  public JsonObject toJson() {
    JsonObject jsonObject = new JsonObject();
    SmbConfigConverter.writeToJson(this, jsonObject);
    return jsonObject;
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
}
