/*
 * Declares the RocksDB C API functions the program calls, bound through jnr-ffi, which maps each
 * method to the native function of the same name. Native objects travel as opaque Pointer handles,
 * most made by a create or open call and released by the matching destroy or close call. Keys and
 * values are passed as a pointer plus an explicit length, C booleans appear as byte, and failures
 * are reported by the native side storing a message pointer in errptr.
 */
package org.dratania.rocksdb.internal.lib;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.Encoding;
import jnr.ffi.byref.PointerByReference;
import jnr.ffi.types.size_t;
import jnr.ffi.types.u_int64_t;

public interface LibRocksDB {

	/**
	 * Loaded when this interface is first initialized, which first runs RocksDBLoader's static
	 * setup to extract the native library, so any failure there surfaces during that
	 * initialization.
	 */
	LibRocksDB INSTANCE = RocksDBLoader.loadLibrary(LibRocksDB.class);
	/**
	 * The jnr-ffi runtime bound to the loaded library, the context for native memory used with
	 * these calls.
	 */
	jnr.ffi.Runtime RUNTIME = jnr.ffi.Runtime.getRuntime(INSTANCE);

	Pointer rocksdb_open(Pointer options, @Encoding("UTF-8") String name, PointerByReference errptr);
	/**
	 * columnFamilyNames and columnFamilyOptions are native arrays of numColumnFamilies entries,
	 * and columnFamilyHandles is an output array of the same size that receives one handle per
	 * family in the same order.
	 */
	Pointer rocksdb_open_column_families(Pointer options, @Encoding("UTF-8") String name, int numColumnFamilies, Pointer columnFamilyNames, Pointer columnFamilyOptions, Pointer columnFamilyHandles, PointerByReference errptr);

	void rocksdb_close(Pointer db);

	/**
	 * Returns a native array of names whose count is written to lengthPtr; that same count must be
	 * passed to rocksdb_list_column_families_destroy to free the list.
	 */
	Pointer rocksdb_list_column_families(Pointer options, @Encoding("UTF-8") String path, Pointer lengthPtr, PointerByReference errptr);
	void rocksdb_list_column_families_destroy(Pointer list, @size_t long count);

	Pointer rocksdb_create_column_family(Pointer db, Pointer options, @Encoding("UTF-8") String name, PointerByReference errptr);
	void rocksdb_drop_column_family(Pointer db, Pointer columnFamilyHandle, PointerByReference errptr);
	void rocksdb_column_family_handle_destroy(Pointer handle);
	int rocksdb_column_family_handle_get_id(Pointer handle);
	Pointer rocksdb_column_family_handle_get_name(Pointer handle, Pointer nameLen);

	/**
	 * Each write has a plain variant for the default column family and a _cf variant for the
	 * family behind columnFamilyHandle.
	 */
	void rocksdb_put(Pointer db, Pointer writeOptions, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength, PointerByReference errptr);
	void rocksdb_put_cf(Pointer db, Pointer writeOptions, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength, PointerByReference errptr);
	void rocksdb_delete(Pointer db, Pointer writeOptions, Pointer key, @size_t long keyLength, PointerByReference errptr);
	void rocksdb_delete_cf(Pointer db, Pointer writeOptions, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, PointerByReference errptr);
	void rocksdb_merge(Pointer db, Pointer writeOptions, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength, PointerByReference errptr);
	void rocksdb_merge_cf(Pointer db, Pointer writeOptions, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength, PointerByReference errptr);
	void rocksdb_write(Pointer db, Pointer writeOptions, Pointer writeBatch, PointerByReference errptr);

	/**
	 * Returns a newly allocated copy of the value with its length written to valueLength, or a
	 * null pointer when the key is absent.
	 */
	Pointer rocksdb_get(Pointer db, Pointer readOptions, Pointer key, @size_t long keyLength, Pointer valueLength, PointerByReference errptr);
	Pointer rocksdb_get_cf(Pointer db, Pointer readOptions, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, Pointer valueLength, PointerByReference errptr);
	/**
	 * Returns a pinnable slice instead of a copy; its bytes are read with
	 * rocksdb_pinnableslice_value and the slice is freed with rocksdb_pinnableslice_destroy.
	 */
	Pointer rocksdb_get_pinned(Pointer db, Pointer readOptions, Pointer key, @size_t long keyLength, PointerByReference errptr);
	Pointer rocksdb_get_pinned_cf(Pointer db, Pointer readOptions, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, PointerByReference errptr);
	void rocksdb_pinnableslice_destroy(Pointer slice);
	Pointer rocksdb_pinnableslice_value(Pointer slice, Pointer valueLength);
	/**
	 * keysList and keysListSizes are parallel arrays of numKeys entries; valuesList,
	 * valuesListSizes and errsList are output arrays of the same length, filled per key in order.
	 */
	void rocksdb_multi_get(Pointer db, Pointer readOptions, @size_t long numKeys, Pointer keysList, Pointer keysListSizes, Pointer valuesList, Pointer valuesListSizes, Pointer errsList);
	void rocksdb_multi_get_cf(Pointer db, Pointer readOptions, Pointer columnFamiliesList, @size_t long numKeys, Pointer keysList, Pointer keysListSizes, Pointer valuesList, Pointer valuesListSizes, Pointer errsList);
	/**
	 * Zero means the key certainly does not exist; nonzero means it may, and when valueFound is
	 * set the value was also written through value and valueLength.
	 */
	byte/*bool*/ rocksdb_key_may_exist(Pointer db, Pointer readOptions, Pointer key, @size_t long keyLength, Pointer value, Pointer valueLength, Pointer timestamp, @size_t long timestampLength, Pointer valueFound);
	byte/*bool*/ rocksdb_key_may_exist_cf(Pointer db, Pointer readOptions, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, Pointer value, Pointer valueLength, Pointer timestamp, @size_t long timestampLength, Pointer valueFound);

	Pointer rocksdb_create_iterator(Pointer db, Pointer readOptions);
	Pointer rocksdb_create_iterator_cf(Pointer db, Pointer readOptions, Pointer columnFamilyHandle);
	/**
	 * A snapshot is released through rocksdb_release_snapshot with the same database, and affects
	 * reads only once set on read options.
	 */
	Pointer rocksdb_create_snapshot(Pointer db);
	void rocksdb_release_snapshot(Pointer db, Pointer snapshot);

	void rocksdb_iter_destroy(Pointer iterator);
	byte/*bool*/ rocksdb_iter_valid(Pointer iterator);
	void rocksdb_iter_seek_to_first(Pointer iterator);
	void rocksdb_iter_seek_to_last(Pointer iterator);
	void rocksdb_iter_seek(Pointer iterator, Pointer key, @size_t long keyLength);
	void rocksdb_iter_seek_for_prev(Pointer iterator, Pointer key, @size_t long keyLength);
	void rocksdb_iter_next(Pointer iterator);
	void rocksdb_iter_prev(Pointer iterator);
	Pointer rocksdb_iter_key(Pointer iterator, Pointer keyLength);
	Pointer rocksdb_iter_value(Pointer iterator, Pointer valueLength);
	/**
	 * An invalid iterator can mean the end was reached or an error occurred; this call tells them
	 * apart by filling errptr.
	 */
	void rocksdb_iter_get_error(Pointer iterator, PointerByReference errptr);

	/**
	 * A batch collects puts, merges and deletes in native memory until passed to rocksdb_write.
	 */
	Pointer rocksdb_writebatch_create();
	void rocksdb_writebatch_destroy(Pointer writeBatch);
	void rocksdb_writebatch_clear(Pointer writeBatch);
	int rocksdb_writebatch_count(Pointer writeBatch);
	void rocksdb_writebatch_put(Pointer writeBatch, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength);
	void rocksdb_writebatch_put_cf(Pointer writeBatch, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength);
	void rocksdb_writebatch_merge(Pointer writeBatch, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength);
	void rocksdb_writebatch_merge_cf(Pointer writeBatch, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength, Pointer value, @size_t long valueLength);
	void rocksdb_writebatch_delete(Pointer writeBatch, Pointer key, @size_t long keyLength);
	void rocksdb_writebatch_delete_cf(Pointer writeBatch, Pointer columnFamilyHandle, Pointer key, @size_t long keyLength);

	Pointer rocksdb_cache_create_lru(@size_t long capacity);
	void rocksdb_cache_destroy(Pointer cache);
	Pointer rocksdb_block_based_options_create();
	void rocksdb_block_based_options_destroy(Pointer options);
	/**
	 * Table setup order: the filter policy and block cache are set on the block-based options,
	 * which are then installed on the database options as the table factory.
	 */
	void rocksdb_block_based_options_set_filter_policy(Pointer blockBasedOptions, Pointer filterPolicy);
	void rocksdb_block_based_options_set_block_cache(Pointer blockBasedOptions, Pointer cache);
	void rocksdb_options_set_block_based_table_factory(Pointer options, Pointer blockBasedOptions);

	Pointer rocksdb_options_create();
	void rocksdb_options_destroy(Pointer options);
	void rocksdb_options_increase_parallelism(Pointer options, int totalThreads);
	void rocksdb_options_optimize_level_style_compaction(Pointer options, @u_int64_t long memtableMemoryBudget);
	void rocksdb_options_optimize_universal_style_compaction(Pointer options, @u_int64_t long memtableMemoryBudget);
	void rocksdb_options_set_merge_operator(Pointer options, Pointer mergeOperator);
	/**
	 * Installs RocksDB's built-in operator that adds operands as 64-bit unsigned integers, instead
	 * of a callback operator from rocksdb_mergeoperator_create.
	 */
	void rocksdb_options_set_uint64add_merge_operator(Pointer options);
	void rocksdb_options_set_compaction_filter(Pointer options, Pointer compactionFilter);
	void rocksdb_options_set_create_if_missing(Pointer options, byte/*bool*/ value);
	byte/*bool*/ rocksdb_options_get_create_if_missing(Pointer options);
	void rocksdb_options_set_max_total_wal_size(Pointer options, @u_int64_t long bytes);
	long rocksdb_options_get_max_total_wal_size(Pointer options);
	void rocksdb_options_set_max_bytes_for_level_base(Pointer options, @u_int64_t long bytes);
	long rocksdb_options_get_max_bytes_for_level_base(Pointer options);
	void rocksdb_options_set_max_log_file_size(Pointer options, @size_t long bytes);
	int rocksdb_options_get_max_log_file_size(Pointer options);
	void rocksdb_options_set_keep_log_file_num(Pointer options, @size_t long bytes);
	int rocksdb_options_get_keep_log_file_num(Pointer options);
	void rocksdb_options_set_stats_dump_period_sec(Pointer options, int seconds);
	int rocksdb_options_get_stats_dump_period_sec(Pointer options);

	void rocksdb_filterpolicy_destroy(Pointer filterPolicy);
	Pointer rocksdb_filterpolicy_create_bloom_full(double bitsPerKey);

	/**
	 * state is handed back unchanged as the first argument to each callback, and the destructor
	 * runs when RocksDB releases the operator.
	 */
	Pointer rocksdb_mergeoperator_create(
			Pointer state,
			MergeOperatorCallbacks.Destructor destructor,
			MergeOperatorCallbacks.FullMerger fullMerger,
			MergeOperatorCallbacks.PartialMerger partialMerger,
			MergeOperatorCallbacks.ValueCleaner valueCleaner,
			MergeOperatorCallbacks.Namer namer);
	void rocksdb_mergeoperator_destroy(Pointer mergeOperator);

	/**
	 * As with the merge operator, state is passed back to filter and namer, and destructor runs on
	 * release.
	 */
	Pointer rocksdb_compactionfilter_create(
			Pointer state,
			CompactionFilterCallbacks.Destructor destructor,
			CompactionFilterCallbacks.Filter filter,
			CompactionFilterCallbacks.Namer namer);
	void rocksdb_compactionfilter_destroy(Pointer compactionFilter);

	/**
	 * The process-wide default environment, whose thread pools run the flushes and compactions of
	 * every database. rocksdb_env_destroy frees only this handle, never the default environment.
	 */
	Pointer rocksdb_create_default_env();
	void rocksdb_env_set_low_priority_background_threads(Pointer env, int n);
	void rocksdb_env_set_high_priority_background_threads(Pointer env, int n);
	void rocksdb_env_destroy(Pointer env);

	Pointer rocksdb_readoptions_create();
	void rocksdb_readoptions_destroy(Pointer readOptions);
	/**
	 * Reads made with these options see the database as of the snapshot.
	 */
	void rocksdb_readoptions_set_snapshot(Pointer readOptions, Pointer snapshot);

	Pointer rocksdb_writeoptions_create();
	void rocksdb_writeoptions_destroy(Pointer writeOptions);

	/**
	 * Compacts the key range from startKey to limitKey; a null pointer for either bound leaves
	 * that side open.
	 */
	void rocksdb_compact_range(Pointer db, Pointer startKey, @size_t long startKeyLength, Pointer limitKey, @size_t long limitKeyLength);
	void rocksdb_compact_range_cf(Pointer db, Pointer columnFamilyHandle, Pointer startKey, @size_t long startKeyLength, Pointer limitKey, @size_t long limitKeyLength);

}
