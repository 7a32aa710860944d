/*
 * Jackson-mapped model of a volume as exchanged in JSON, with accessors generated by Lombok's
 * @Data. Several Java field names differ from their JSON keys, so code uses the field-based
 * accessor while the wire format keeps the annotated key. Two @JsonIgnore helpers derive booleans
 * from the mapped fields.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class Volume {
    /**
     * The JSON key "id" is held as volumeId, so callers use getVolumeId().
     */
    @JsonProperty("id")
    private String volumeId;

    /**
     * The JSON key "cloudId" is stored under the name namespaceId.
     */
    @JsonProperty("cloudId")
    private String namespaceId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("volumeDeploymentIndex")
    private Integer namespaceDeploymentIndex;

    @JsonProperty("maxVolumeDeploymentIndex")
    private Integer maxNamespaceDeploymentIndex;

    @JsonProperty("template")
    private VolumeTemplate template;

    @JsonProperty("minStorageDuration")
    private Integer minStorageDuration;

    @JsonProperty("dispersion")
    private VolumeDispersion dispersion;

    @JsonProperty("defaultUploadMode")
    private String defaultUploadMode;

    @JsonProperty("nodes")
    private List<StorageNode> nodes;

    @JsonProperty("nodeMigration")
    private NodeMigration nodeMigration;

    @JsonProperty("interfaces")
    private List<String> interfaces;

    @JsonProperty("trashConf")
    private TrashRetentionPolicy trashConf;

    @JsonProperty("versioningConf")
    private VersioningConfiguration versioningConf;

    @JsonProperty("immutabilityConf")
    private ImmutabilityConfiguration immutabilityConf;

    @JsonProperty("s3Conf")
    private S3Configuration s3Conf;

    @JsonProperty("usage")
    private VolumeUsage usage;

    /**
     * As a boxed Boolean, Lombok generates getIsMounted() rather than isMounted().
     */
    @JsonProperty("isMounted")
    private Boolean isMounted;

    @JsonProperty("cipheredVolumeKey")
    private String cipheredVolumeKey;

    @JsonProperty("pendingGrantees")
    private List<VolumePendingGrantee> pendingGrantees;

    @JsonProperty("usersKpus")
    private Map<String, String> usersKpus;

    @JsonProperty("recoveryKpus")
    private Map<String, String> recoveryKpus;

    @JsonProperty("permissions")
    private AccessPermissions permissions;

    @JsonProperty("s3Credentials")
    private List<S3Credential> s3Credentials;

    @JsonProperty("lastNodeMigrationMillis")
    private Long lastNodeMigrationMillis;

    @JsonProperty("blockCloudWithIndex")
    private Integer blockCloudWithIndex;

    @JsonProperty("rollbackConf")
    private RollbackSettings rollbackSettings;


    /**
     * Derived from pendingGrantees rather than read from the JSON.
     */
    @JsonIgnore
    public boolean hasPendingGrantees() {
        // A null list and an empty list both give false; only at least one entry gives true.
        return pendingGrantees != null && !pendingGrantees.isEmpty();
    }

    @JsonIgnore
    public boolean hasMinStorageDuration() {
        // Unboxes the Integer, so minStorageDuration must be set; 30 gives true, while 0 or any
        // negative value gives false.
        return minStorageDuration > 0;
    }

    /**
     * Whether the volume may be rolled back, from which epoch-millisecond instant, how many days
     * back, and whether rollback is locked.
     */
    @Data
    public static class RollbackSettings {
        /**
         * Primitive fields here default to false or 0 when their key is absent from the JSON.
         */
        @JsonProperty("isEnabled")
        private boolean rollbackEnabled;

        @JsonProperty("allowedFrom")
        private long rollbackAllowedFrom;

        @JsonProperty("retentionDays")
        private int retentionDays;

        /**
         * The JSON key "isLocked" is held in the field locked, so Lombok generates isLocked().
         */
        @JsonProperty("isLocked")
        private boolean locked;
    }
}
