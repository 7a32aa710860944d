/*
 * Adapts a SourceCursor to the closeable iterator base class, turning checked source errors from
 * next and close into FileSyncWrapperException.
 */
package io.zalnetia;

import io.zalnetia.common.util.structs.AbstractCloseableIterator;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;

class SourceStreamIterator extends AbstractCloseableIterator {

	final SourceCursor cursor;

	SourceStreamIterator(final SourceStream origin, final SourceCursor cursor) {
		super();
		this.cursor = cursor;
	}

	protected SourceStream nextSource() {
		try {
			// An empty cursor result calls endOfData from the base class to end the iteration.
			return (SourceStream) this.cursor.next().orElseGet(this::endOfData);
		} catch(final SourceFileSyncException ex) {
			throw new FileSyncWrapperException(ex);
		}
	}

	@Override
	public void close() {
		try {
			this.cursor.close();
		} catch(final SourceFileSyncException ex) {
			throw new FileSyncWrapperException(ex);
		}
	}

	@Override
	protected Object computeNext() {
		return this.nextSource();
	}

}
