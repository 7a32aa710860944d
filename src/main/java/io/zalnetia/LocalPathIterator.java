/*
 * Cursor over the entries of one opened local directory, turning each path into a child node that
 * uses the owner's filter; close releases the directory stream.
 */
package io.zalnetia;

import io.zalnetia.LocalSource.LocalSourceNode;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Optional;

class LocalPathIterator implements SourceCursor<LocalSourceNode> {

	final Iterator<Path> paths;

	final LocalSourceNode owner;

	final DirectoryStream<Path> stream;

	LocalPathIterator(final LocalSourceNode owner, final Iterator<Path> paths, final DirectoryStream<Path> stream) {
		this.owner = owner;
		this.paths = paths;
		this.stream = stream;
	}

	@Override
	public Optional<LocalSourceNode> next() throws SourceFileSyncException {
		LocalSourceNode next;
		do {
			final Path path;
			try {
				if (!this.paths.hasNext()) {
					return Optional.empty(); // EOI
				}
				path = this.paths.next();
			} catch (final DirectoryIteratorException ex) {
				throw new SourceFileSyncException(ex.getCause());
			}
			next = LocalSourceNode.fromPath(path.toString(), this.owner.filter);
		} while(next == null);
		return Optional.of(next);
	}

	@Override
	public void close() throws SourceFileSyncException {
		// Closing the stream ends the directory read; the path iterator comes from this stream.
		try {
			this.stream.close();
		} catch(final IOException ex) {
			throw new SourceFileSyncException(ex);
		}
	}

}
