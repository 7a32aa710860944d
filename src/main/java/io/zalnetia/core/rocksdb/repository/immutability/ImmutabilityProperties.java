/*
 * Holds one permission set for files and one for folders, plus an optional expiry, and stores them
 * as compact JSON bytes. Instances come from of, which maps a permission entry, or from
 * fromClientModel, which fills both sets from a configuration through withDefaults. Overloaded
 * convertPermissions and convertModifyMode helpers turn the client and entry models into the
 * nested ImmutabilityPermissions type. Serialization uses numeric keys and drops null fields, and
 * the nested type writes false and IMMUTABLE as null, so only granted rights reach the stored
 * bytes. The can* and get*ModifyMode accessors read the sets directly and need them non-null.
 */
package io.zalnetia.core.rocksdb.repository.immutability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.client.model.ImmutabilityConfiguration;
import io.zalnetia.client.model.ImmutabilityModifyMode;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.immutability.FeImmutabilityModifyMode;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ImmutabilityProperties {

    /**
     * Unknown keys in stored bytes are ignored on read instead of causing a failure.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Not final because withDefaults fills a null set in place.
     */
    private ImmutabilityPermissions filePermissions;
    private ImmutabilityPermissions folderPermissions;
    private final Long expirationMillis; // null if infinite
    /**
     * Computed once from the constructor arguments and not updated by withDefaults, so a
     * fromClientModel result still reports isEmpty true even though both sets are filled.
     */
    private final boolean noPermissions;

    @JsonCreator
    public ImmutabilityProperties(
            @JsonProperty("0") ImmutabilityPermissions filePermissions,
            @JsonProperty("1") ImmutabilityPermissions folderPermissions,
            @JsonProperty("2") Long expirationMillis) {
        this.filePermissions = filePermissions;
        this.folderPermissions = folderPermissions;
        this.expirationMillis = expirationMillis;
        this.noPermissions = this.filePermissions == null && this.folderPermissions == null;
    }

    @JsonIgnore
    public boolean isPermanent() {
        // True only when there is no expiry and neither set was given to the constructor.
        return expirationMillis == null && noPermissions;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return noPermissions;
    }

    @JsonIgnore
    public ImmutabilityProperties withDefaults(ImmutabilityConfiguration configuration) {
        // Changes this object and returns it; sets that are already present are kept, so only null
        // sets take the configuration's values.
        if (this.filePermissions == null) {
            this.filePermissions = convertPermissions(configuration.getFilePermissions());
        }

        if (this.folderPermissions == null) {
            this.folderPermissions = convertPermissions(configuration.getFolderPermissions());
        }

        return this;
    }

    /**
     * These accessors throw NullPointerException when the matching set is null, for example the
     * file set after of for a non-recursive folder that uses defaults.
     */
    @JsonIgnore
    public boolean canDeleteFile() {
        return this.filePermissions.isCanDelete();
    }

    @JsonIgnore
    public boolean canDeleteFolder() {
        return this.folderPermissions.isCanDelete();
    }

    @JsonIgnore
    public boolean canRenameFile() {
        return this.filePermissions.isCanRename();
    }

    @JsonIgnore
    public boolean canRenameFolder() {
        return this.folderPermissions.isCanRename();
    }

    @JsonIgnore
    public ModifyMode getFileModifyMode() {
        return this.filePermissions.getModifyMode();
    }

    @JsonIgnore
    public ModifyMode getFolderModifyMode() {
        return this.folderPermissions.getModifyMode();
    }

    @JsonProperty("0")
    public ImmutabilityPermissions getFilePermissions() {
        return filePermissions;
    }

    @JsonProperty("1")
    public ImmutabilityPermissions getFolderPermissions() {
        return folderPermissions;
    }

    @JsonProperty("2")
    public Long getExpirationMillis() {
        return expirationMillis;
    }

    @JsonIgnore
    public Instant getExpirationDate() {
        // A null expiry gives a null Instant.
        return expirationMillis == null ? null : Instant.ofEpochMilli(expirationMillis);
    }

    public static ImmutabilityProperties fromClientModel(ImmutabilityConfiguration configuration) {
        // All three fields start null, so both sets come from the configuration and no expiry is
        // set.
        return new ImmutabilityProperties(null, null, null)
                .withDefaults(configuration);
    }

    /**
     * Settings that give no permission set get the default one, which denies delete and rename.
     */
    private static ImmutabilityPermissions convertPermissions(io.zalnetia.client.model.ImmutabilityPermissions permissions) {
        if (permissions == null) {
            return new ImmutabilityPermissions();
        }
        return new ImmutabilityPermissions()
                .setCanDelete(permissions.getCanDelete())
                .setCanRename(permissions.getCanRename())
                .setModifyMode(convertModifyMode(permissions.getModifyMode()));
    }

    /**
     * Maps the client mode names: OFF becomes IMMUTABLE, APPEND_ONLY stays APPEND_ONLY and FULL
     * becomes EDIT; a null mode throws NullPointerException from the switch.
     */
    private static ModifyMode convertModifyMode(ImmutabilityModifyMode modifyMode) {
        return switch (modifyMode) {
            case OFF -> ModifyMode.IMMUTABLE;
            case APPEND_ONLY -> ModifyMode.APPEND_ONLY;
            case FULL -> ModifyMode.EDIT;
        };
    }

    public static ImmutabilityProperties of(ObjectPermissionEntry entry, NodeType nodeType, ImmutabilityConfiguration configuration) {

        ImmutabilityPermissions filePermissions = null;
        ImmutabilityPermissions folderPermissions = null;
        Long expirationMillis = null;

        // With custom permissions, each set is taken from the entry only where the entry gives
        // one, so a missing set stays null.
        if (!entry.getUseDefaultPermissions()) {
            if (entry.getFilePermissions() != null) {
                filePermissions = convertPermissions(entry.getFilePermissions());
            }

            if (entry.getFolderPermissions() != null) {
                folderPermissions = convertPermissions(entry.getFolderPermissions());
            }
        } else {
            // With defaults, a file node gets only the file set; a folder gets the folder set, and
            // also the file set when the entry is recursive.
            if (nodeType.isFile()) {
                filePermissions = convertPermissions(configuration.getFilePermissions());
            } else {
                folderPermissions = convertPermissions(configuration.getFolderPermissions());
                if (entry.getRecursive()) {
                    filePermissions = convertPermissions(configuration.getFilePermissions());
                }
            }
        }

        // The entry's Instant is kept as epoch milliseconds; an entry with no expiration date
        // leaves the value null.
        if (entry.getExpirationDate() != null) {
            expirationMillis = entry.getExpirationDate().toEpochMilli();
        }

        return new ImmutabilityProperties(filePermissions, folderPermissions, expirationMillis);
    }

    /**
     * Unlike the client overload this one has no null check, and of calls it only after checking
     * that the entry's set is non-null.
     */
    private static ImmutabilityPermissions convertPermissions(FeImmutability permissions) {
        return new ImmutabilityPermissions()
                .setCanDelete(permissions.getCanDelete())
                .setCanRename(permissions.getCanRename())
                .setModifyMode(convertModifyMode(permissions.getModifyMode()));
    }

    private static ModifyMode convertModifyMode(FeImmutabilityModifyMode modifyMode) {
        return switch (modifyMode) {
            case OFF -> ModifyMode.IMMUTABLE;
            case APPEND_ONLY -> ModifyMode.APPEND_ONLY;
            case FULL -> ModifyMode.EDIT;
        };
    }

    @Override
    public int hashCode() {
        // noPermissions is left out of equality and hashing because it is derived from the two
        // sets at construction.
        return Objects.hash(filePermissions, folderPermissions, expirationMillis);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ImmutabilityProperties other) {
            return Objects.equals(this.filePermissions, other.filePermissions)
                    && Objects.equals(this.folderPermissions, other.folderPermissions)
                    && Objects.equals(this.expirationMillis, other.expirationMillis);
        }
        return false;
    }

    @Override
    public String toString() {
        return "ImmutabilityProperties{" +
                "filePermissions=" + filePermissions +
                ", folderPermissions=" + folderPermissions +
                ", expirationDate=" + expirationMillis +
                '}';
    }

    /**
     * Jackson failures are rethrown unchecked as UncheckedIOException, so callers need no catch
     * block.
     */
    public static byte[] serialize(ImmutabilityProperties properties) {
        try {
            return MAPPER.writeValueAsBytes(properties);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ImmutabilityProperties deserialize(byte[] bytes) {
        try {
            // Reads through the JsonCreator constructor, so noPermissions is recomputed from the
            // stored sets.
            return MAPPER.readValue(bytes, ImmutabilityProperties.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One set of rights; the default is no delete, no rename and IMMUTABLE, and any absent value
     * reads back as that default.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class ImmutabilityPermissions {

        private boolean canDelete;
        private boolean canRename;
        private ModifyMode modifyMode;

        public ImmutabilityPermissions() {
            this.canDelete = false;
            this.canRename = false;
            this.modifyMode = ModifyMode.IMMUTABLE;
        }

        @JsonCreator
        public ImmutabilityPermissions(
                @JsonProperty("0") Boolean canDelete,
                @JsonProperty("1") Boolean canRename,
                @JsonProperty("2") ModifyMode modifyMode) {
            // Missing or null JSON values become false and IMMUTABLE here, matching the serialized
            // getters that write those defaults as null.
            this.canDelete = toBoolean(canDelete);
            this.canRename = toBoolean(canRename);
            this.modifyMode = orImmutable(modifyMode);
        }

        @JsonIgnore
        public boolean isCanDelete() {
            return canDelete;
        }

        @JsonIgnore
        public boolean isCanRename() {
            return canRename;
        }

        @JsonIgnore
        public ModifyMode getModifyMode() {
            return modifyMode;
        }

        /**
         * These getters feed serialization: false and IMMUTABLE become null and are dropped, so
         * canDelete true, canRename false and APPEND_ONLY write {"0":true,"2":"1"}, and an
         * all-default set writes {}.
         */
        @JsonProperty("0")
        public Boolean getSerializedCanDelete() {
            return toNullableTrue(canDelete);
        }

        @JsonProperty("1")
        public Boolean getSerializedCanRename() {
            return toNullableTrue(canRename);
        }

        @JsonProperty("2")
        public ModifyMode getSerializedModifyMode() {
            return toNullableMode(modifyMode);
        }

        /**
         * Private fluent setters for the outer class's convert helpers, which build a default
         * instance and then overwrite each field.
         */
        @JsonIgnore
        private ImmutabilityPermissions setCanDelete(boolean canDelete) {
            this.canDelete = canDelete;
            return this;
        }

        @JsonIgnore
        private ImmutabilityPermissions setCanRename(boolean canRename) {
            this.canRename = canRename;
            return this;
        }

        @JsonIgnore
        private ImmutabilityPermissions setModifyMode(ModifyMode modifyMode) {
            // Keeps modifyMode non-null, which equals relies on.
            this.modifyMode = Objects.requireNonNull(modifyMode);
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ImmutabilityPermissions other) {
                return this.canDelete == other.canDelete
                        && this.canRename == other.canRename
                        && this.modifyMode.equals(other.modifyMode);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(canDelete, canRename, modifyMode);
        }

        @Override
        public String toString() {
            return "Permissions{" +
                    "canDelete=" + canDelete +
                    ", canRename=" + canRename +
                    ", modifyMode=" + modifyMode +
                    '}';
        }

        private static Boolean toNullableTrue(boolean value) {
            return !value ? null : true;
        }

        private static ModifyMode toNullableMode(ModifyMode value) {
            return value.equals(ModifyMode.IMMUTABLE) ? null : value;
        }

        private static boolean toBoolean(Boolean value) {
            return value == null ? false : value;
        }

        private static ModifyMode orImmutable(ModifyMode value) {
            return value == null ? ModifyMode.IMMUTABLE : value;
        }
    }
}
