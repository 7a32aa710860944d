package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;

/**
 * A cache in a folder of an SMB share. The password is sent when a cache is created and is
 * never shown.
 */
public class SmbCacheLocation extends CacheLocation {

  private String hostname;
  private String domain;
  private String shareName;
  private String username;
  private String password;
  private String relativePath;

  public SmbCacheLocation(String hostname, String domain, String shareName, String username, String password,
      String relativePath) {
    super(FeCacheLocationType.SMB);
    this.hostname = hostname;
    this.domain = domain;
    this.shareName = shareName;
    this.username = username;
    this.password = password;
    this.relativePath = relativePath;
  }

  public SmbCacheLocation(JsonObject json) {
    this(json.getString("hostname"), json.getString("domain"), json.getString("shareName"),
        json.getString("username"), json.getString("password"), json.getString("relativePath"));
  }

  @Override
  protected void writeFields(JsonObject json) {
    putIfSet(json, "hostname", hostname);
    putIfSet(json, "domain", domain);
    putIfSet(json, "shareName", shareName);
    putIfSet(json, "username", username);
    putIfSet(json, "password", password);
    putIfSet(json, "relativePath", relativePath);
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

  public String getRelativePath() {
    return relativePath;
  }

  @Override
  public String getFullUrl() {
    String share = "smb://" + hostname + "/" + shareName;
    return relativePath == null || relativePath.isEmpty() ? share : share + "/" + relativePath.replace('\\', '/');
  }
}
