/*
 * Bucket versioning state as a string, plus a nullable object-lock flag read from the JSON key
 * isObjectLockEnabled.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** S3Configuration defines the S3 bucket configuration. */
@Data
public class S3Configuration {
  @JsonProperty("bucketVersioningState")
  private String bucketVersioningState;

  @JsonProperty("isObjectLockEnabled")
  private Boolean objectLockEnabled;
}
