/*
 * Holds the settings for an S3 connection: endpoint, bucket, region, key pair and four optional
 * Boolean switches. It is built either from all nine values directly or from a JsonObject, and
 * toJson turns it back into a JsonObject. Both JSON paths delegate to S3ConfigConverter, which
 * maps each field under its own name.
 */
package io.zalnetia.common.model.privateNode;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class S3Config {

  private String endpoint;
  private String bucketName;
  private String region;
  private String accessKey;
  private String secretKey;
  /**
   * The four flags are Boolean objects, so each can be null, meaning unset. In that case toJson
   * omits the key, and callers that unbox a flag must check it for null first.
   */
  private Boolean isSsl;
  private Boolean isPathStyle;
  private Boolean isChunkedUpload;
  private Boolean useGlobalProxy;

  /**
   * No argument is checked, so any of them may be null.
   */
  public S3Config(String endpoint, String bucketName, String region, String accessKey, String secretKey, Boolean isSsl, Boolean isPathStyle, Boolean isChunkedUpload, Boolean useGlobalProxy) {
    this.endpoint = endpoint;
    this.bucketName = bucketName;
    this.region = region;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.isSsl = isSsl;
    this.isPathStyle = isPathStyle;
    this.isChunkedUpload = isChunkedUpload;
    this.useGlobalProxy = useGlobalProxy;
  }

  /**
   * Fields start null, and only keys present in jsonObject with the right JSON type are filled.
   * For example, {"isSsl": "true"} leaves isSsl null because the value is a String, not a Boolean.
   */
  public S3Config(JsonObject jsonObject) {
    S3ConfigConverter.fillFromEntries(jsonObject, this);
  }


  /**
   * Returns a new JsonObject on each call. Null fields are left out, so a config built with
   * all-null arguments yields an empty object.
   */
  public JsonObject toJson() {
    JsonObject jsonObject = new JsonObject();
    S3ConfigConverter.writeToJson(this, jsonObject);
    return jsonObject;
  }


  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public Boolean getIsSsl() {
    return isSsl;
  }

  public void setIsSsl(Boolean isSsl) {
    this.isSsl = isSsl;
  }

  public Boolean getIsPathStyle() {
    return isPathStyle;
  }

  public void setIsPathStyle(Boolean isPathStyle) {
    this.isPathStyle = isPathStyle;
  }

  public Boolean getIsChunkedUpload() {
    return isChunkedUpload;
  }

  public void setIsChunkedUpload(Boolean isChunkedUpload) {
    this.isChunkedUpload = isChunkedUpload;
  }

  public Boolean getUseGlobalProxy() {
    return useGlobalProxy;
  }

  public void setUseGlobalProxy(Boolean useGlobalProxy) {
    this.useGlobalProxy = useGlobalProxy;
  }
}
