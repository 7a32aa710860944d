/*
 * Tree node whose children are read lazily from a SourceCursor, which children wraps as a
 * closeable iterator.
 */
package io.zalnetia;

import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.common.util.structs.Lazy;
import io.zalnetia.common.util.structs.Tree;

import java.util.Optional;

interface SourceStream<I extends SourceStream<I>> extends Tree.Node<I> {

	boolean hasChildren();

	Lazy<SourceCursor<I>> childCursor();

	@Override
	public default Optional<Lazy<CloseableIterator<I>>> children() {
		// A node without children returns empty instead of an empty iterator, and childCursor is
		// never called for it.
		if(!hasChildren()) {
			return Optional.empty();
		}
		return Optional.of(this.childCursor().map(cursor -> new SourceStreamIterator(this, cursor)));
	}

}
