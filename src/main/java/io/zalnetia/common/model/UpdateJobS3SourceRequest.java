package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;

/**
 * Edits an S3 job source; null fields keep the stored values.
 */
public class UpdateJobS3SourceRequest extends CreateJobS3SourceRequest {

  public UpdateJobS3SourceRequest(String name, String description, String endpoint, String bucket, String accessKey,
      String secretKey, String region, Boolean pathStyleEnabled, String certificateName, String certificate,
      Boolean useGlobalProxy) {
    super(name, description, endpoint, bucket, accessKey, secretKey, region, pathStyleEnabled, certificateName,
        certificate, useGlobalProxy);
  }

  public UpdateJobS3SourceRequest(JsonObject json) {
    super(json);
  }

  @Override
  protected String type() {
    return null;
  }
}
