/*
 * Receives outcomes of job actions: transferred byte counts, one success callback per action kind
 * with the target path, and a failure callback that may throw IOException.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import java.io.IOException;

public interface JobActionListener {
    void onBytesTransferred(long bytes);
    void onCopyFinished(CopyFileAction action, boolean syntheticRoot, String targetPath);
    void onDirectoryCreated(CreateDirAction action, String targetPath);
    void onTargetDeleted(DeleteTargetAction action, String targetPath, String path);
    void onTargetRenamed(RenameTargetAction action, String targetPath);
    void onActionFailed(JobAction action, Throwable th, String targetPath) throws IOException;
}
