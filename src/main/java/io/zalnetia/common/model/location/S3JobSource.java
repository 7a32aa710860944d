/*
 * Holds the settings of an S3 job source and converts them to and from a Vert.x JsonObject. The
 * JSON constructor lets the base class read the shared fields first, then reads the S3 fields.
 * toJson adds the S3 keys to the base class's object. Keys for null strings are left out, so
 * reading that output back gives null for the same fields.
 */
package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;

/**
 * A job source in an S3 bucket. The certificate, when set, is the PEM text of a custom
 * certificate to trust for the endpoint.
 */
public final class S3JobSource extends FeJobSourceBase {

  private String endpoint;
  private String bucket;
  private String accessKey;
  private String region;
  private boolean pathStyleEnabled;
  private String certificateName;
  private String certificate;
  private boolean useGlobalProxy;

  public S3JobSource(String id, String name, String description, String endpoint, String bucket,
      String accessKey, String region, boolean pathStyleEnabled, String certificateName, String certificate,
      boolean useGlobalProxy, int usage, FeJobSourceConnectionState connectionState, String connectionError) {
    // The type is fixed to S3 here, so callers never pass it.
    super(id, name, description, FeJobSourceType.S3, usage, connectionState, connectionError);
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.accessKey = accessKey;
    this.region = region;
    this.pathStyleEnabled = pathStyleEnabled;
    this.certificateName = certificateName;
    this.certificate = certificate;
    this.useGlobalProxy = useGlobalProxy;
  }

  /**
   * A missing string key leaves its field null, and a missing pathStyleEnabled or useGlobalProxy
   * key defaults to false.
   */
  public S3JobSource(JsonObject json) {
    super(json);
    this.endpoint = json.getString("endpoint");
    this.bucket = json.getString("bucket");
    this.accessKey = json.getString("accessKey");
    this.region = json.getString("region");
    this.pathStyleEnabled = json.getBoolean("pathStyleEnabled", false);
    this.certificateName = json.getString("certificateName");
    this.certificate = json.getString("certificate");
    this.useGlobalProxy = json.getBoolean("useGlobalProxy", false);
  }

  @Override
  public JsonObject toJson() {
    // Starts from the shared fields written by the base class, so the S3 keys sit alongside them
    // in one object.
    JsonObject json = super.toJson();
    if (endpoint != null) {
      json.put("endpoint", endpoint);
    }
    if (bucket != null) {
      json.put("bucket", bucket);
    }
    if (accessKey != null) {
      json.put("accessKey", accessKey);
    }
    if (region != null) {
      json.put("region", region);
    }
    // Both flags are written on every call, even when false, while the string fields are skipped
    // when null.
    json.put("pathStyleEnabled", pathStyleEnabled);
    if (certificateName != null) {
      json.put("certificateName", certificateName);
    }
    if (certificate != null) {
      json.put("certificate", certificate);
    }
    json.put("useGlobalProxy", useGlobalProxy);
    return json;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getBucket() {
    return bucket;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getRegion() {
    return region;
  }

  public boolean isPathStyleEnabled() {
    return pathStyleEnabled;
  }

  public String getCertificateName() {
    return certificateName;
  }

  public String getCertificate() {
    return certificate;
  }

  public boolean isUseGlobalProxy() {
    return useGlobalProxy;
  }
}
