package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

/**
 * Creates (or, as UpdateJobS3SourceRequest, edits) an S3 job source. The flags are boxed so an
 * edit can leave them unset.
 */
public non-sealed class CreateJobS3SourceRequest extends CreateJobSourceRequest {

  private final String endpoint;
  private final String bucket;
  private final String accessKey;
  private final String secretKey;
  private final String region;
  private final Boolean pathStyleEnabled;
  private final String certificateName;
  private final String certificate;
  private final Boolean useGlobalProxy;

  public CreateJobS3SourceRequest(String name, String description, String endpoint, String bucket, String accessKey,
      String secretKey, String region, Boolean pathStyleEnabled, String certificateName, String certificate,
      Boolean useGlobalProxy) {
    super(name, description);
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.region = region;
    this.pathStyleEnabled = pathStyleEnabled;
    this.certificateName = certificateName;
    this.certificate = certificate;
    this.useGlobalProxy = useGlobalProxy;
  }

  public CreateJobS3SourceRequest(JsonObject json) {
    super(json);
    this.endpoint = json.getString("endpoint");
    this.bucket = json.getString("bucket");
    this.accessKey = json.getString("accessKey");
    this.secretKey = json.getString("secretKey");
    this.region = json.getString("region");
    this.pathStyleEnabled = json.getBoolean("isPathStyleEnabled");
    this.certificateName = json.getString("certificateName");
    this.certificate = json.getString("certificate");
    this.useGlobalProxy = json.getBoolean("useGlobalProxy");
  }

  @Override
  protected String type() {
    return "S3";
  }

  @Override
  protected void writeFields(JsonObject json) {
    put(json, "endpoint", endpoint);
    put(json, "bucket", bucket);
    put(json, "accessKey", accessKey);
    put(json, "secretKey", secretKey);
    put(json, "region", region);
    put(json, "isPathStyleEnabled", pathStyleEnabled);
    put(json, "certificateName", certificateName);
    put(json, "certificate", certificate);
    put(json, "useGlobalProxy", useGlobalProxy);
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

  public String getSecretKey() {
    return secretKey;
  }

  public String getRegion() {
    return region;
  }

  public Boolean isPathStyleEnabled() {
    return pathStyleEnabled;
  }

  public String getCertificateName() {
    return certificateName;
  }

  public String getCertificate() {
    return certificate;
  }

  public Boolean isUseGlobalProxy() {
    return useGlobalProxy;
  }
}
