package io.zalnetia.common.model.privateNode;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.FeOnPremNodeProtocol;

/**
 * A private node on an S3-compatible endpoint. S3PrivateNodeConverter maps it to and from JSON.
 */
@DataObject(generateConverter = true)
public class S3PrivateNode extends FePrivateNode {

  private String endpoint;
  private String bucketName;
  private String region;
  private String accessKey;
  private boolean ssl;
  private boolean pathStyle;
  private boolean chunkedUpload;
  private boolean useGlobalProxy;

  public S3PrivateNode(String id, String name, FePrivateNodeState state, String errorLog,
      String endpoint, String bucketName, String region, String accessKey,
      boolean ssl, boolean pathStyle, boolean chunkedUpload, boolean useGlobalProxy) {
    super(id, name, state, errorLog, FeOnPremNodeProtocol.S3);
    this.endpoint = endpoint;
    this.bucketName = bucketName;
    this.region = region;
    this.accessKey = accessKey;
    this.ssl = ssl;
    this.pathStyle = pathStyle;
    this.chunkedUpload = chunkedUpload;
    this.useGlobalProxy = useGlobalProxy;
  }

  public S3PrivateNode(JsonObject json) {
    setProtocol(FeOnPremNodeProtocol.S3);
    S3PrivateNodeConverter.fillFromEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    S3PrivateNodeConverter.writeToJson(this, json);
    return json;
  }

  @Override
  protected void addDetails(TextTable table) {
    table.addCell("Endpoint").addCell(text(endpoint));
    table.addCell("Bucket").addCell(text(bucketName));
    table.addCell("Region").addCell(text(region));
    table.addCell("Access key").addCell(text(accessKey));
    table.addCell("SSL").addCell(String.valueOf(ssl));
    table.addCell("Path style").addCell(String.valueOf(pathStyle));
    table.addCell("Chunked upload").addCell(String.valueOf(chunkedUpload));
    table.addCell("Global proxy").addCell(String.valueOf(useGlobalProxy));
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

  public boolean isSsl() {
    return ssl;
  }

  public void setSsl(boolean ssl) {
    this.ssl = ssl;
  }

  public boolean isPathStyle() {
    return pathStyle;
  }

  public void setPathStyle(boolean pathStyle) {
    this.pathStyle = pathStyle;
  }

  public boolean isChunkedUpload() {
    return chunkedUpload;
  }

  public void setChunkedUpload(boolean chunkedUpload) {
    this.chunkedUpload = chunkedUpload;
  }

  public boolean isUseGlobalProxy() {
    return useGlobalProxy;
  }

  public void setUseGlobalProxy(boolean useGlobalProxy) {
    this.useGlobalProxy = useGlobalProxy;
  }
}
