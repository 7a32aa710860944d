package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.zalnetia.objectStorage.HttpProtocol;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Connection settings of one on-prem node, stored per provider id in the private user config.
 * For an S3 node the domain holds the bucket and the location the region; for an SMB node the
 * endpoint is the host, the domain the NTLM domain, the location the share name, and the key pair
 * the user name and password. Nodes saved before 3.0.0 keep their bucket in realBucket.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageEndpointConfig {
    private String type;
    private String endpoint;
    private String domain;
    private String location;
    private String realBucket;
    private HttpProtocol protocol = HttpProtocol.HTTPS;
    private String accessKey;
    private String secretKey;
    private boolean pathStyleEnabled;
    private boolean chunkedUploadEnabled;
    private boolean active;
    private String errorLog;

    public StorageEndpointConfig(StorageEndpointConfig other) {
        if (other == null) {
            return; // a node still pending has no configuration: its first one starts blank
        }
        this.type = other.type;
        this.endpoint = other.endpoint;
        this.domain = other.domain;
        this.location = other.location;
        this.realBucket = other.realBucket;
        this.protocol = other.protocol;
        this.accessKey = other.accessKey;
        this.secretKey = other.secretKey;
        this.pathStyleEnabled = other.pathStyleEnabled;
        this.chunkedUploadEnabled = other.chunkedUploadEnabled;
        this.active = other.active;
        this.errorLog = other.errorLog;
    }

    /**
     * The bucket (S3) or the top folder inside the share (SMB) that holds the volumes' folders.
     */
    @JsonIgnore
    public String getBucketName() {
        if ("S3".equalsIgnoreCase(type)) {
            return domain != null && !domain.isBlank() ? domain : realBucket;
        }
        return realBucket != null && !realBucket.isBlank() ? realBucket : location;
    }

    @Override
    public String toString() {
        // The secret key is left out: the settings loader logs each node.
        return "StorageEndpointConfig{type=" + type + ", endpoint=" + endpoint + ", domain=" + domain
                + ", location=" + location + ", realBucket=" + realBucket + ", protocol=" + protocol
                + ", accessKey=" + accessKey + ", pathStyle=" + pathStyleEnabled + ", chunkedUpload="
                + chunkedUploadEnabled + ", active=" + active + ", errorLog=" + errorLog + "}";
    }
}
