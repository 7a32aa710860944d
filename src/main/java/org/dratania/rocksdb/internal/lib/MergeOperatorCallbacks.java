package org.dratania.rocksdb.internal.lib;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.Delegate;
import jnr.ffi.types.size_t;

/**
 * Java bridge to RocksDB mergeoperator C callbacks
 */
public final class MergeOperatorCallbacks {
	private MergeOperatorCallbacks() {}

	/**
	 * Native code calls this with the state pointer that was given to
	 * rocksdb_mergeoperator_create.
	 */
	@FunctionalInterface
	public static interface Destructor {
		/**
		 * Destructor, called when the merge operator is being closed
		 * and special state needs to be cleaned-up.
		 *
		 * @param state state of the merge operator
		 */
		@Delegate
		void destroy(Pointer state);
	}

	/**
	 * existingValue is null when the key has no prior value. The returned buffer is later passed
	 * to ValueCleaner with its length, so it must stay valid until that call.
	 */
	@FunctionalInterface
	public static interface FullMerger {
		/**
		 * Called when a {@code PUT} or {@code DELETE} occurs, the function can
		 * return whatever value it wants
		 *
		 * @param key the associated key data that is being merged
		 * @param keyLength the associated key's data length
		 * @param existingValue the existing value on top of which operands are to be merged
		 * @param existingValueLength the length of the existing value; may be null if there is no existing value
		 * @param operandsList the list of operands to apply, each element is a byte buffer with the operand contents, aligned by index with {@code operandsListLengths}
		 * @param operandsListLengths lengths of the operand buffers, aligned by index with {@code operandsList}
		 * @param numOperands the number of operands provided
		 * @param newValueLength the callback should put the length of the result value here
		 * @param errptr the callback should put an error here
		 * @return the result of the merge
		 */
		@Delegate
		Pointer fullMerge(Pointer state, Pointer key, @size_t long keyLength, Pointer existingValue, @size_t long existingValueLength, Pointer operandsList, Pointer operandsListLengths, int numOperands, Pointer newValueLength, Pointer errptr);
	}

	/**
	 * This combines operands without a base value. The returned buffer follows the same ownership
	 * as in fullMerge and is released through ValueCleaner.
	 */
	@FunctionalInterface
	public static interface PartialMerger {
		/**
		 * Called when two {@code MERGE}'s are performed and it's possible to
		 * do a partial merge
		 *
		 * @param state the merge operator state to use performing the partial merge
		 * @param key the associated key data that is being merged
		 * @param keyLength the associated key's data length
		 * @param operandsList the list of operands to apply, each element is a byte buffer with the operand contents, aligned by index with {@code operandsListLengths}
		 * @param operandsListLengths lengths of the operand buffers, aligned by index with {@code operandsList}
		 * @param numOperands the number of operands provided
		 * @param newValueLength the callback should put the length of the result value here
		 * @param errptr the callback should put an error here
		 * @return the result of applying the partial merge
		 */
		@Delegate
		Pointer partialMerge(Pointer state, Pointer key, @size_t long keyLength, Pointer operandsList, Pointer operandsListLengths, int numOperands, Pointer newValueLength, Pointer errptr);
	}

	/**
	 * This receives each buffer returned by fullMerge or partialMerge, together with its length,
	 * once native code is done with it.
	 */
	@FunctionalInterface
	public static interface ValueCleaner {
		@Delegate
		void cleanValue(Pointer state, Pointer value, @size_t long valueLength);
	}

	@FunctionalInterface
	public static interface Namer {
		/**
		 * Returns the name of the associated merge operator
		 *
		 * @param state the state using which to invoke the merge operator
		 * @return name of the merge operator
		 */
		@Delegate
		Pointer name(Pointer state);
	}

}
