package io.zalnetia.core.directoryService;

/// A position in a [ParsedTree]: the first node of a chain of siblings (the children of one
/// directory). A context without a tree, or starting at [ParsedTree#NO_INDEX], has no nodes.
public final class BuildContext {

	private final ParsedTree tree;
	private final int start;

	public BuildContext(ParsedTree tree, int start) {
		this.tree = tree;
		this.start = start;
	}

	/// A context with no nodes.
	public static BuildContext create() {
		return new BuildContext(null, ParsedTree.NO_INDEX);
	}

	public ParsedTree getTree() {
		return tree;
	}

	public int getStart() {
		return start;
	}

	public boolean isEmpty() {
		return tree == null || start == ParsedTree.NO_INDEX;
	}
}
