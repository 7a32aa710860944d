package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

/**
 * Creates (or, as UpdateJobSmbSourceRequest, edits) an SMB job source.
 */
public non-sealed class CreateJobSmbSourceRequest extends CreateJobSourceRequest {

  private final String hostname;
  private final String domain;
  private final String shareName;
  private final String username;
  private final String password;

  public CreateJobSmbSourceRequest(String name, String description, String hostname, String domain,
      String shareName, String username, String password) {
    super(name, description);
    this.hostname = hostname;
    this.domain = domain;
    this.shareName = shareName;
    this.username = username;
    this.password = password;
  }

  public CreateJobSmbSourceRequest(JsonObject json) {
    super(json);
    this.hostname = json.getString("hostname");
    this.domain = json.getString("domain");
    this.shareName = json.getString("shareName");
    this.username = json.getString("username");
    this.password = json.getString("password");
  }

  @Override
  protected String type() {
    return "SMB";
  }

  @Override
  protected void writeFields(JsonObject json) {
    put(json, "hostname", hostname);
    put(json, "domain", domain);
    put(json, "shareName", shareName);
    put(json, "username", username);
    put(json, "password", password);
  }

  public String getHostname() {
    return hostname;
  }

  public String getDomain() {
    return domain;
  }

  public String getShareName() {
    return shareName;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
