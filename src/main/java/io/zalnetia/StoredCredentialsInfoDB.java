/*
 * Immutable record of the stored login fields, read and written as JSON through the @JsonCreator
 * constructor. It can also be built with the builder, where unset fields are null. A second
 * constructor merges an update over the current record field by field.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class StoredCredentialsInfoDB {
    @JsonProperty("refreshToken")
    private final String refreshToken;
    @JsonProperty("email")
    private final String email;
    @JsonProperty("emailPasswordHash")
    private final String emailPasswordHash;
    @JsonProperty("secretPassword")
    private final String secretPassword;

    /**
     * Jackson builds instances through this constructor. A JSON property that is absent becomes
     * null.
     */
    @JsonCreator
    public StoredCredentialsInfoDB(
            @JsonProperty("refreshToken")     String refreshToken,
            @JsonProperty("email")            String email,
            @JsonProperty("emailPasswordHash") String emailPasswordHash,
            @JsonProperty("secretPassword")    String secretPassword
    ) {
        this.refreshToken = refreshToken;
        this.email = email;
        this.emailPasswordHash = emailPasswordHash;
        this.secretPassword = secretPassword;
    }

    // Values set in update win; missing ones are taken from current, which may be null.
    public StoredCredentialsInfoDB(StoredCredentialsInfoDB current, StoredCredentialsInfoDB update) {
        // For example, current {refreshToken A, secretPassword S} and update {refreshToken B,
        // secretPassword null} give refreshToken B and secretPassword S. A null in update
        // therefore can never clear a field.
        if (update.getRefreshToken() != null) {
            this.refreshToken = update.getRefreshToken();
        } else
            this.refreshToken = current != null ? current.getRefreshToken() : null;
        if (update.getEmail() != null) {
            this.email = update.getEmail();
        } else
            this.email = current != null ? current.getEmail() : null;
        if (update.getEmailPasswordHash() != null) {
            this.emailPasswordHash = update.getEmailPasswordHash();
        } else
            this.emailPasswordHash = current != null ? current.getEmailPasswordHash() : null;
        if (update.getSecretPassword() != null) {
            this.secretPassword = update.getSecretPassword();
        } else {
            this.secretPassword = current != null ? current.getSecretPassword() : null;
        }
    }
}
