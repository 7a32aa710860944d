package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The four switches of a sync job: wait until copied files are uploaded to the cloud, delete
 * destination files that no longer exist at the source, copy Windows security descriptors, and
 * send the run report when a run finishes. All are off on a fresh set.
 */
public final class FlagSet {
    private boolean waitUntilFilesAreUploaded;
    private boolean deleteNonExistentFiles;
    private boolean syncWindowsSecurityDescriptors;
    private boolean sendEmailOnFinish;

    public FlagSet() {
    }

    @JsonCreator
    public FlagSet(@JsonProperty("1") boolean waitUntilFilesAreUploaded,
                   @JsonProperty("2") boolean deleteNonExistentFiles,
                   @JsonProperty("3") boolean syncWindowsSecurityDescriptors,
                   @JsonProperty("4") boolean sendEmailOnFinish) {
        this.waitUntilFilesAreUploaded = waitUntilFilesAreUploaded;
        this.deleteNonExistentFiles = deleteNonExistentFiles;
        this.syncWindowsSecurityDescriptors = syncWindowsSecurityDescriptors;
        this.sendEmailOnFinish = sendEmailOnFinish;
    }

    @JsonProperty("1")
    public boolean isWaitUntilFilesAreUploaded() {
        return waitUntilFilesAreUploaded;
    }

    @JsonProperty("2")
    public boolean isDeleteNonExistentFiles() {
        return deleteNonExistentFiles;
    }

    @JsonProperty("3")
    public boolean isSyncWindowsSecurityDescriptors() {
        return syncWindowsSecurityDescriptors;
    }

    @JsonProperty("4")
    public boolean isSendEmailOnFinish() {
        return sendEmailOnFinish;
    }

    /** Copying waits for the upload of each file. */
    @JsonIgnore
    public boolean isEnabled() {
        return waitUntilFilesAreUploaded;
    }

    @JsonIgnore
    public boolean isDeleteEnabled() {
        return deleteNonExistentFiles;
    }

    @JsonIgnore
    public boolean isReportingEnabled() {
        return sendEmailOnFinish;
    }

    public boolean shouldNotifySource() {
        return sendEmailOnFinish;
    }

    // The three getters after this one follow the order of the job's flags in the API model:
    // delete on destination, sync security info, send email on finish.
    @JsonIgnore
    public boolean isDeleteRemovedFiles() {
        return deleteNonExistentFiles;
    }

    @JsonIgnore
    public boolean isFollowSymlinks() {
        return deleteNonExistentFiles;
    }

    @JsonIgnore
    public boolean isIncludeHidden() {
        return syncWindowsSecurityDescriptors;
    }

    @JsonIgnore
    public boolean isVerifyCopies() {
        return sendEmailOnFinish;
    }

    public void setConcludeOnCloud(boolean value) {
        waitUntilFilesAreUploaded = value;
    }

    public void setDeleteOnDestination(boolean value) {
        deleteNonExistentFiles = value;
    }

    public void setSyncSecurityInfo(boolean value) {
        syncWindowsSecurityDescriptors = value;
    }

    public void setSendEmailOnFinish(boolean value) {
        sendEmailOnFinish = value;
    }

    public FlagSet withWaitUntilFilesAreUploaded(boolean value) {
        waitUntilFilesAreUploaded = value;
        return this;
    }

    public FlagSet withDeleteNonExistentFiles(boolean value) {
        deleteNonExistentFiles = value;
        return this;
    }

    public FlagSet withSyncWindowsSecurityDescriptors(boolean value) {
        syncWindowsSecurityDescriptors = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlagSet other
                && other.waitUntilFilesAreUploaded == waitUntilFilesAreUploaded
                && other.deleteNonExistentFiles == deleteNonExistentFiles
                && other.syncWindowsSecurityDescriptors == syncWindowsSecurityDescriptors
                && other.sendEmailOnFinish == sendEmailOnFinish;
    }

    @Override
    public int hashCode() {
        return Objects.hash(waitUntilFilesAreUploaded, deleteNonExistentFiles, syncWindowsSecurityDescriptors, sendEmailOnFinish);
    }
}
