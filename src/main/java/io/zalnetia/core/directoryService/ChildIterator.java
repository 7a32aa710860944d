package io.zalnetia.core.directoryService;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.ReasonFailureException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/// Walks the sibling chain of a [BuildContext], one [ChildRef] per node.
public final class ChildIterator implements Iterator<ChildIterator.ChildRef> {

	private final ParsedTree tree;
	private int index;

	public ChildIterator(BuildContext context) {
		this.tree = context == null ? null : context.getTree();
		this.index = context == null || tree == null ? ParsedTree.NO_INDEX : context.getStart();
	}

	@Override
	public boolean hasNext() {
		return index != ParsedTree.NO_INDEX;
	}

	@Override
	public ChildRef next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		ChildRef ref = new ChildRef(tree, index);
		index = tree.nextSibling(index);
		return ref;
	}

	/// One node of the tree: its encoded metadata and the context of its children.
	public static final class ChildRef {
		private final ParsedTree tree;
		private final int index;

		private ChildRef(ParsedTree tree, int index) {
			this.tree = tree;
			this.index = index;
		}

		/// Decodes the node's metadata array.
		public ArrayNode getEntry() throws ReasonFailureException {
			return tree.readArray(index);
		}

		public ArrayNode getNodeMeta() throws ReasonFailureException {
			return getEntry();
		}

		public ArrayNode getNode() throws ReasonFailureException {
			return getEntry();
		}

		/// The context of the node's children.
		public BuildContext getContext() {
			return tree.nodeAt(index);
		}

		public BuildContext getChildren() {
			return getContext();
		}
	}
}
