/*
 * Holds the host, domain, share and user name of an SMB job source, and hands its JSON reading and
 * writing to FeJobSourceSmbConverter. Unlike the S3 source, its fields can be changed after
 * construction through setters.
 */
package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;

/**
 * A job source on an SMB share. FeJobSourceSmbConverter maps it to and from JSON.
 */
public final class SmbJobSource extends FeJobSourceBase {

  private String hostname;
  private String domain;
  private String shareName;
  private String username;

  public SmbJobSource(String id, String name, String description, String hostname, String domain,
      String shareName, String username, int usage, FeJobSourceConnectionState connectionState,
      String connectionError) {
    super(id, name, description, FeJobSourceType.SMB, usage, connectionState, connectionError);
    this.hostname = hostname;
    this.domain = domain;
    this.shareName = shareName;
    this.username = username;
  }

  public SmbJobSource(JsonObject json) {
    // The base constructor reads the shared fields first, and the converter then gets this partly
    // built object to fill in.
    super(json);
    FeJobSourceSmbConverter.fromEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    // Writing begins with an empty object that the converter fills, not with the object from the
    // base class's toJson.
    JsonObject json = new JsonObject();
    FeJobSourceSmbConverter.toJson(this, json);
    return json;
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
}
