package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.Owner;
import io.zalnetia.client.model.S3Credential;
import io.zalnetia.client.model.S3LockPermission;

/**
 * The caller of one S3 request once its access key is known: the owner name shown in listings and
 * the credential (access key, secret key and object lock permissions) that signs its requests.
 */
public class AuthContext {
    private final String ownerName;
    private final S3Credential credential;

    public AuthContext(String ownerName, S3Credential credential) {
        this.ownerName = ownerName;
        this.credential = credential;
    }

    public Owner getOwner() {
        return new Owner(ownerName, ownerName);
    }

    public Owner getUserId() {
        return getOwner();
    }

    public String getAccountId() {
        return credential.getAccessKey();
    }

    public String getSecretKey() {
        return credential.getSecretKey();
    }

    public Permissions getPermissions() {
        return new Permissions(credential);
    }

    /**
     * The object lock permissions of the credential.
     */
    public record Permissions(S3Credential credential) {
        public boolean allows(S3LockPermission permission) {
            return credential.hasPermission(permission);
        }
    }
}
