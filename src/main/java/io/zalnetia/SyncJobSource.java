/*
 * Closeable base for the three permitted job sources, each reporting its source type.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

public abstract sealed class SyncJobSource implements AutoCloseable permits LocalSource, PollingTask, S3Source {

	public abstract JobSourceType getSourceType();

	@Override
	public abstract void close();

}
