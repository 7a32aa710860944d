/*
 * Abstract base that Jackson deserializes polymorphically: it reads the type property of a JSON
 * object and builds the subclass registered below under that name. Because visible is true, the
 * same value also reaches setType, so getType returns it. With EXISTING_PROPERTY, serialization
 * writes no extra type id and relies on the ordinary type field.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Getter;

@Getter
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes({
        // Each name must match the type string exactly; under Jackson's default settings a name
        // missing from this list fails deserialization.
        @JsonSubTypes.Type(value = AzureClientSecretCredentials.class, name = "azure"),
        @JsonSubTypes.Type(value = BackblazeCredentials.class, name = "backblaze"),
        @JsonSubTypes.Type(value = GoogleServiceAccountKey.class, name = "google"),
        @JsonSubTypes.Type(value = IbmServiceCredentials.class, name = "ibm"),
        @JsonSubTypes.Type(value = OracleCredentials.class, name = "oracle"),
        @JsonSubTypes.Type(value = OvhCredentials.class, name = "ovh"),
        @JsonSubTypes.Type(value = IDriveCredentials.class, name = "idrive"),
        @JsonSubTypes.Type(value = S3Credentials.class, name = "s3"),
        @JsonSubTypes.Type(value = TencentCredentials.class, name = "tencent")
})
public abstract class ProviderCredentials {
    @JsonProperty("type")
    private String type;

    @JsonProperty("type")
    public void setType(String type){
        this.type = type;
    }
}
