package io.zalnetia;

import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;

import java.util.Optional;

/**
 * Pull-based cursor over a node's children. The caller must close it.
 */
public interface SourceCursor<I extends SourceStream<I>> extends AutoCloseable {
	// Returns the next item, or empty once the cursor is exhausted
	Optional<I> next() throws SourceFileSyncException;

	@Override
	void close() throws SourceFileSyncException;
}
