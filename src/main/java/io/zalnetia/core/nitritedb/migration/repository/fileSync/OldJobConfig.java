/*
 * Reads the three boolean options of an old job from JSON and turns them into a FlagSet for the
 * new job. Jackson builds the object through the annotated constructor. The getters carry the same
 * property names, so writing and then reading gives back the same values.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.FlagSet;

public final class OldJobConfig {
    private final boolean waitUntilFilesAreUploaded;
    private final boolean deleteNonExistentFiles;

    private final boolean syncWindowsSecurityDescriptors;

    /**
     * With Jackson's default settings, a flag that is absent from the JSON reads as false.
     */
    @JsonCreator
    public OldJobConfig(
            @JsonProperty("waitUntilFilesAreUploaded") boolean waitUntilFilesAreUploaded,
            @JsonProperty("deleteNonExistentFiles") boolean deleteNonExistentFiles,
            @JsonProperty("syncWindowsSecurityDescriptors") boolean syncWindowsSecurityDescriptors) {
        this.waitUntilFilesAreUploaded = waitUntilFilesAreUploaded;
        this.deleteNonExistentFiles = deleteNonExistentFiles;
        this.syncWindowsSecurityDescriptors = syncWindowsSecurityDescriptors;
    }

    @JsonProperty("waitUntilFilesAreUploaded")
    public boolean isWaitUntilFilesAreUploaded() {
        return waitUntilFilesAreUploaded;
    }

    @JsonProperty("deleteNonExistentFiles")
    public boolean isDeleteNonExistentFiles() {
        return deleteNonExistentFiles;
    }

    @JsonProperty("syncWindowsSecurityDescriptors")
    public boolean isSyncWindowsSecurityDescriptors() {
        return syncWindowsSecurityDescriptors;
    }

    @JsonIgnore
    public FlagSet toConfig() {
        // Copies each of the three flags onto the like-named FlagSet setting, with one call per
        // flag.
        return new FlagSet()
                .withWaitUntilFilesAreUploaded(this.waitUntilFilesAreUploaded)
                .withDeleteNonExistentFiles(this.deleteNonExistentFiles)
                .withSyncWindowsSecurityDescriptors(this.syncWindowsSecurityDescriptors);
    }
}
