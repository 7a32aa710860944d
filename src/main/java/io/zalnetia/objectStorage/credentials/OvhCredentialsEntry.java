/*
 * One entry of the OVH per-volume list, binding bucketId, username and password from JSON keys of
 * the same names. @Data supplies equals and hashCode over the three fields, while the setters and
 * toString written here take the place of Lombok's generated ones.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.Getter;

@Data
@Getter
public class OvhCredentialsEntry {
    @JsonProperty("bucketId")
    private String bucketId;

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("bucketId")
    public void setBucketId(String bucketId){
        this.bucketId = bucketId;
    }

    @JsonProperty("username")
    public void setUsername(String username){
        this.username = username;
    }

    @JsonProperty("password")
    public void setPassword(String password){
        this.password = password;
    }

    @Override
    public String toString() {
        return "OvhProviderCredentialsEntry(bucketId=" + getBucketId() + ", username=" + getUsername() + ", password=" + getPassword() + ")";
    }
}
