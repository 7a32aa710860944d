/*
 * Closeable source of active sync job events for one source type. listEvents receives a handler
 * that takes a failing path and its IOException.
 */
package io.zalnetia;

import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.util.List;

public interface SyncEventSource extends AutoCloseable {

	JobSourceType getSourceType();

	List<ActiveSyncJobEvent> listEvents(final WatchFailureHandler failureHandler) throws FileSyncException;

	@Override
	public void close();

}
