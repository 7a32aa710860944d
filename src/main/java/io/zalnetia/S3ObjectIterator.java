/*
 * Cursor over an iterator of S3 objects, mapping each object to a node relative to the owner's
 * root key.
 */
package io.zalnetia;

import java.util.Iterator;
import java.util.Optional;

import io.zalnetia.S3Source.S3ObjectNode;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.model.S3Object;

class S3ObjectIterator implements SourceCursor<S3ObjectNode> {

	final Iterator<S3Object> objects;

	final S3ObjectNode owner;

	S3ObjectIterator(final S3ObjectNode owner, final Iterator<S3Object> objects) {
		this.owner = owner;
		this.objects = objects;
	}

	@Override
	public Optional<S3ObjectNode> next() throws SourceFileSyncException {
		S3ObjectNode next;
		do {
			final S3Object object;
			try {
				if (!this.objects.hasNext()) {
					return Optional.empty(); // EOI
				}
				object = this.objects.next();
			} catch (final SdkException ex) {
				throw new SourceFileSyncException(ex);
			}
			next = S3ObjectNode.fromS3Object(object, this.owner.rootKey);
		} while(next == null);
		return Optional.of(next);
	}

	@Override
	public void close() {
	}

}
