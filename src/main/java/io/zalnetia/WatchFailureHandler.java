/*
 * Callback that receives a failing path and its IOException and may throw FileSyncException.
 */
package io.zalnetia;

import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;

import java.io.IOException;

@FunctionalInterface
public interface WatchFailureHandler {
	void failed(String path, IOException failure) throws FileSyncException;
}
