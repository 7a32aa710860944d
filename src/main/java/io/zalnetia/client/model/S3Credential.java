/*
 * S3 access key, secret key and permissions, with a membership check on the lock permissions.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Data;
import lombok.ToString;

/** S3 access credentials with their permissions. */
@Data
public class S3Credential {
  @JsonProperty("accessKey")
  private String accessKey;

  /**
   * Excluded from Lombok's toString, so that output never shows the secret; Jackson still maps it.
   */
  @ToString.Exclude
  @JsonProperty("secretKey")
  private String secretKey;

  @JsonProperty("permissions")
  private AccessPermissions permissions;

  @JsonProperty("lockPermissions")
  private Set<S3LockPermission> lockPermissions;

  /**
   * A null set allows every permission; a non-null set, even an empty one, allows only its own
   * members, so an empty set allows none.
   */
  public boolean hasPermission(S3LockPermission permission) {
    return this.lockPermissions == null || this.lockPermissions.contains(permission);
  }
}
