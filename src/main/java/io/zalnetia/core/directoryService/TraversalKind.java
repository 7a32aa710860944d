package io.zalnetia.core.directoryService;

/// Describes the mode of a subtree traversal: [#flat()] or [#deep()].
sealed interface TraversalKind permits TraversalKind.FlatTraversal, TraversalKind.DeepTraversal {

	/// The flat traversal mode.
	static FlatTraversal flat() {
		// Each mode is a single shared instance, so modes can be compared by identity. The
		// interface is sealed, so a switch over the two variants is exhaustive.
		return FlatTraversal.INSTANCE;
	}

	/// The deep traversal mode.
	static DeepTraversal deep() {
		return DeepTraversal.INSTANCE;
	}

	/// [TraversalKind] variant requesting a flat traversal.
	final class FlatTraversal implements TraversalKind {
		private static final FlatTraversal INSTANCE = new FlatTraversal();

		/**
		 * Private so the shared instance stays the only one.
		 */
		private FlatTraversal() {
		}
	}

	/// [TraversalKind] variant requesting a deep traversal.
	final class DeepTraversal implements TraversalKind {
		private static final DeepTraversal INSTANCE = new DeepTraversal();

		private DeepTraversal() {
		}
	}
}
