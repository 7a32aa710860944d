package org.dratania.rocksdb.internal.lib;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.Delegate;
import jnr.ffi.types.size_t;

/**
 * This holds the native callback signatures passed to rocksdb_compactionfilter_create. It is not
 * instantiable.
 */
public final class CompactionFilterCallbacks {
	private CompactionFilterCallbacks() {}

	/**
	 * Native code calls this with the same state pointer that was given to
	 * rocksdb_compactionfilter_create.
	 */
	@FunctionalInterface
	public static interface Destructor {
		/**
		 * Destructor, called when the compaction filter is being closed
		 * and special state needs to be cleaned-up.
		 *
		 * @param state state of the compaction filter
		 */
		@Delegate
		void destroy(Pointer state);
	}

	/**
	 * newValue, newValueLength and valueChanged are raw native out-pointers, and the callback
	 * writes results through them. The byte return carries a C status where 0 means success.
	 */
	@FunctionalInterface
	public static interface Filter {
		/**
		 * The main compaction filter callback
		 *
		 * @param state the state using which to invoke the compaction filter
		 * @param level a non-negative compaction level or -1 if not available
		 * @param key the key being considered for filtering or modification
		 * @param keyLength the length of the element's key in bytes
		 * @param value the value being considered for filtering or modification
		 * @param valueLength the length of the element's value in bytes
		 * @param newValue a successful filtering result can put a non-null pointer here which leads to the original element's value being set to the new value
		 * @param newValueLength a successful filtering result can put a non-null pointer here to specify the length of the new value; if null then new value is assumed to be a null-terminated string
		 * @param valueChanged a successful filtering result can put a non-null pointer here pointing to a C-style boolean value; set to false by the caller prior to invoking the callback
		 * @return 0 for success, any other value for filtering error
		 */
		@Delegate
		byte filter(Pointer state, int level, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength, Pointer newValue, Pointer newValueLength, Pointer valueChanged);
	}

	@FunctionalInterface
	public static interface Namer {
		/**
		 * Returns the name of the associated compaction filter
		 *
		 * @param state the state using which to invoke the compaction filter
		 * @return name of the compaction filter
		 */
		@Delegate
		Pointer name(Pointer state);
	}

}
