package io.zalnetia.core.directoryService;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.ReasonFailureException;
import io.zalnetia.common.JsonStreamReader;

import java.io.IOException;
import java.util.Arrays;

/// A fully parsed directory tree.
///
/// Nodes live in parallel primitive arrays indexed by integer: the byte offset
/// of each node inside the backing payload, the first child, and the next
/// sibling. Node payloads stay encoded and are only decoded on demand.
public final class ParsedTree {

	/// Sentinel index marking the absence of a node.
	public static final int NO_INDEX = -1;

	private final byte[] data;
	private final int[] offsets;
	private final int[] firstChildren;
	private final int[] nextSiblings;

	private ParsedTree(byte[] data, int[] offsets, int[] firstChildren, int[] nextSiblings) {
		this.data = data;
		this.offsets = offsets;
		this.firstChildren = firstChildren;
		this.nextSiblings = nextSiblings;
	}

	/// Parses the whole tree up front from the serialized bytes.
	public static BuildContext parse(byte[] bytes, JsonStreamReader reader) throws IOException {
		final TreeBuilder builder = new TreeBuilder();
		scan(reader, builder);
		// The root is the first top-level node, or NO_INDEX when the outer array is empty. The
		// other top-level nodes hang off it as next siblings.
		return new BuildContext(builder.build(bytes), builder.root());
	}

	/// The number of parsed nodes.
	public int size() {
		return offsets.length;
	}

	/// The next sibling of the indexed node, or [#NO_INDEX] if it is the last one.
	public int nextSibling(int index) {
		return nextSiblings[index];
	}

	/// A [BuildContext] starting at the indexed node's first child.
	public BuildContext nodeAt(int index) {
		// Starts at NO_INDEX when the node has no children.
		return new BuildContext(this, firstChildren[index]);
	}

	/// Decodes a single node's payload.
	public ArrayNode readArray(int index) throws ReasonFailureException {
		try {
			return JsonStreamReader.parseArrayNode(data, offsets[index]);
		} catch (IOException ioe) {
			// The IOException is not kept; callers only see the failure.
			throw new ReasonFailureException();
		}
	}

	/// Walks the complete tree in one pass, assigning a node index to
	/// every encountered child.
	private static void scan(JsonStreamReader reader, TreeBuilder builder) throws IOException {
		reader.startArray();
		// This stack slot has NO_INDEX as its node, so linkChild makes the first top-level node
		// the root.
		builder.push(NO_INDEX); // root "virtual parent" collecting top-level children
		// Each node entry is an array of payload, children array and any further values. readNode
		// opens the children array; an empty level closes it here.
		while (builder.depth() > 0) {
			if (reader.hasMoreElements()) {
				readNode(reader, builder);
			} else {
				reader.endArray();
				// Popping the virtual parent means the outer array was closed and depth is now 0,
				// so there is no node entry to finish.
				if (builder.pop() != NO_INDEX) {
					// Skip the rest of the closed node's entry.
					while (reader.hasMoreElements()) {
						reader.skipValue();
					}
					reader.endArray();
				}
			}
		}
	}

	/// Registers the next node at the current reader offset and opens its
	/// children array.
	private static void readNode(JsonStreamReader reader, TreeBuilder builder) throws IOException {
		reader.startArray();
		// The offset is taken before the payload is skipped, so readArray later decodes from this
		// position.
		final int offset = reader.currentOffset();
		reader.skipArray();
		final int index = builder.linkChild(offset);
		reader.startArray();
		builder.push(index);
	}

	/// Accumulates the nodes during [#scan] into primitive arrays and keeps the
	/// stack of open nodes describing the scan's nesting state.
	private static final class TreeBuilder {

		private static final int INITIAL_CAPACITY = 1024;
		private static final int INITIAL_STACK_CAPACITY = 32;

		private int[] offsets = new int[INITIAL_CAPACITY];
		private int[] firstChildren = new int[INITIAL_CAPACITY];
		private int[] nextSiblings = new int[INITIAL_CAPACITY];
		private int count = 0;

		// Stack of the currently open nodes; index 0 is the synthetic root parent.
		private int[] openNodes = new int[INITIAL_STACK_CAPACITY];
		private int[] lastChildren = new int[INITIAL_STACK_CAPACITY];
		private int depth = 0;
		private int root = NO_INDEX;

		private int depth() {
			return depth;
		}

		private int root() {
			return root;
		}

		/// Creates a node, links it to the current parent, and returns its index.
		private int linkChild(int offset) {
			final int index = createNode(offset);
			// The parent is the top of the open-node stack. This needs depth of at least 1, which
			// the virtual parent pushed in scan ensures.
			final int parentIndex = depth - 1;
			final int lastChild = lastChildren[parentIndex];
			final int openNode = openNodes[parentIndex];
			if (lastChild != NO_INDEX) {
				nextSiblings[lastChild] = index;
			} else if (openNode != NO_INDEX) {
				firstChildren[openNode] = index;
			} else {
				root = index;
			}
			lastChildren[parentIndex] = index;
			return index;
		}

		private int createNode(int offset) {
			if (count == offsets.length) {
				// Doubling keeps growth amortized, e.g. 1024 to 2048 slots on node 1025. The three
				// arrays must grow together because they share indices.
				final int newCapacity = offsets.length * 2;
				offsets = Arrays.copyOf(offsets, newCapacity);
				firstChildren = Arrays.copyOf(firstChildren, newCapacity);
				nextSiblings = Arrays.copyOf(nextSiblings, newCapacity);
			}
			final int index = count++;
			offsets[index] = offset;
			firstChildren[index] = NO_INDEX;
			nextSiblings[index] = NO_INDEX;
			return index;
		}

		private void push(int node) {
			if (depth == openNodes.length) {
				final int newCapacity = openNodes.length * 2;
				openNodes = Arrays.copyOf(openNodes, newCapacity);
				lastChildren = Arrays.copyOf(lastChildren, newCapacity);
			}
			openNodes[depth] = node;
			lastChildren[depth] = NO_INDEX;
			depth++;
		}

		private int pop() {
			depth--;
			return openNodes[depth];
		}

		private ParsedTree build(byte[] data) {
			// The arrays are cut to count, so size() equals the number of parsed nodes.
			return new ParsedTree(
					data,
					Arrays.copyOf(offsets, count),
					Arrays.copyOf(firstChildren, count),
					Arrays.copyOf(nextSiblings, count)
			);
		}
	}
}
