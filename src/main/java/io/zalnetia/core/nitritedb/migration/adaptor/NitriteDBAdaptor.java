/*
 * Opens one RocksDB database with the migration options and one Kryo instance shared by every
 * store it hands out. Each Store reads and writes one Nitrite-style collection: values are kept
 * under NitriteId keys, and an optional index store maps a field value to a one-element set
 * holding that value's id. Indexed puts and deletes write both stores through a single batch so
 * they commit together, and callers can instead add the same operations to their own batch from
 * newBatch and commit it themselves.
 */
package io.zalnetia.core.nitritedb.migration.adaptor;

import com.esotericsoftware.kryo.Kryo;

import io.zalnetia.DbInitException;
import io.zalnetia.BatchWriter;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksDatabase;
import io.zalnetia.TypedStore;
import io.zalnetia.common.util.structs.AbstractCloseableIterator;
import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.common.util.structs.EntryIterator;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.dratania.rocksdb.api.Options;
import org.dratania.rocksdb.api.RocksDBException;

/**
 * Transitional adaptor that opens a single Nitrite-formatted
 * RocksDB database and vends nitrite-Collection-style indexed stores from it.
 */
public final class NitriteDBAdaptor implements AutoCloseable {

    private final RocksDatabase     rocksDB;
	/**
	 * A single Kryo serves every store's codecs, which synchronize on it because a Kryo instance
	 * is not thread-safe.
	 */
	private final Kryo kryo;


	/**
	 * Uses no custom types beyond the built-in NitriteId name mapping.
	 */
	public NitriteDBAdaptor(Path rocksDBPath) throws DbInitException {
		this(rocksDBPath, Map.of());
	}

	/**
	 * @param rocksDBPath directory of the underlying database
	 * @param customTypes custom types to use for kryo
	 */
	public NitriteDBAdaptor(Path rocksDBPath, Map<String, Class<?>> customTypes) throws DbInitException {
		// A RocksDBException while opening is rethrown as DbInitException; the options create the
		// database if it is missing.
		try {
			final Options dbOptions = NitriteDBMigrationUtils.buildDbOptions();
			final var tableOptions = NitriteDBMigrationUtils.buildTableOptions();
			this.rocksDB = new RocksDatabase.Builder(rocksDBPath.toString(), dbOptions)
					.setDefaultOptions(tableOptions)
					.build();
			this.kryo = NitriteDBMigrationUtils.createKryo(customTypes);
		} catch (RocksDBException e) {
			throw new DbInitException(e);
		}
	}


	public <V> Store<NitriteId, V> getStore(
		String className,
		NitriteDocumentConverter<V> docConverter
	) {
		return getStore(className, null, docConverter);
	}

	public <V> Store<NitriteId, V> getStore(
		String className,
		String suffix,
		NitriteDocumentConverter<V> docConverter
	) {
	    // A suffix is joined with a plus sign, so className Foo with suffix v2 opens the store
	    // Foo+v2; a null className fails at once with a NullPointerException.
	    String storeName = Objects.requireNonNull(className, "className");
		if (suffix != null) {
		    storeName += "+" + suffix;
		}
		return Store.create(this.rocksDB, this.kryo, storeName, docConverter);
	}

	public <K, V> Store<K, V> getStoreWithIndex(
		String className,
		NitriteDocumentConverter<V> docConverter,
        String indexField,
		Class<K> indexJavaClass
	) {
		return getStoreWithIndex(className, null, docConverter, indexField, indexJavaClass);
	}

	public <K, V> Store<K, V> getStoreWithIndex(
		String className,
		String suffix,
		NitriteDocumentConverter<V> docConverter,
        String indexField,
		Class<K> indexJavaClass
	) {
	    String storeName = Objects.requireNonNull(className, "className");
		if (suffix != null) {
		    storeName += "+" + suffix;
		}
		// Uses the same naming as getStore; createWithIndex builds the index store's name from
		// this one.
		return Store.createWithIndex(this.rocksDB, this.kryo, storeName, docConverter, indexField, indexJavaClass);
	}


    /**
     * Creates a new atomic batch for this database.
     */
	public BatchWriter newBatch() {
	    return this.rocksDB.newBatch();
	}

	@Override
	public void close() {
		this.rocksDB.close();
	}


    /**
     * Access object used to read nitrite-style "collections" from the database.
     *
     * <p>Each such collection is implemented in terms of a rocksDB "map" for values
     * and, optionally, a second one for a secondary index.
     *
     * <p>V is the inner object type, K is the type of the lookup key.
     */
	public static final class Store<K, V> {

		/**
		 * Prefix of index store names
		 */
		private static final String INDEX_STORE_PREFIX = "$nitrite_index|";

		/**
		 * Suffix of index store names, after the field name
		 */
		private static final String INDEX_STORE_SUFFIX_FORMAT = "|%s|Unique";


        private final RocksDatabase rocksDB;
		private final TypedStore<NitriteId, V> valueStore;
		/**
		 * This is null for stores made without an index; K is then NitriteId, and every method
		 * casts keys straight to it.
		 */
		private final TypedStore<K, ConcurrentSkipListSet<NitriteId>> indexStore;


        static <V> Store<NitriteId, V> create(
            RocksDatabase rocksDB,
            Kryo kryo,
            String className,
            NitriteDocumentConverter<V> docConverter
        ) {
        	// Keys are Kryo-encoded NitriteIds; values pass through the converter to a
        	// NitriteDocument and then through Kryo.
        	TypedStore<NitriteId, V> valueCodec = rocksDB.openStore(className,
        			NitriteDBMigrationUtils.typedSerializer(kryo, NitriteId.class),
        			NitriteDBMigrationUtils.documentSerializer(kryo, docConverter));
            return new Store<>(rocksDB, valueCodec, null);
        }

        static <K, V> Store<K, V> createWithIndex(
            RocksDatabase rocksDB,
            Kryo kryo,
            String className,
            NitriteDocumentConverter<V> docConverter,
            String indexField,
			Class<K> indexJavaClass
        ) {
            Objects.requireNonNull(indexField);
        	TypedStore<NitriteId, V> valueCodec = rocksDB.openStore(className,
        			NitriteDBMigrationUtils.typedSerializer(kryo, NitriteId.class),
        			NitriteDBMigrationUtils.documentSerializer(kryo, docConverter));
        	// For className User and field email, this opens $nitrite_index|User|email|Unique.
        	String indexClassName = INDEX_STORE_PREFIX + className + INDEX_STORE_SUFFIX_FORMAT.formatted(indexField);
        	TypedStore<K, ConcurrentSkipListSet<NitriteId>> indexCodec = rocksDB.openStore(indexClassName,
        			NitriteDBMigrationUtils.typedSerializer(kryo, indexJavaClass),
        			NitriteDBMigrationUtils.indexSetSerializer(kryo));
			return new Store<>(rocksDB, valueCodec, indexCodec);
        }


        private Store(
    		RocksDatabase rocksDB,
            TypedStore<NitriteId, V> valueStore,
            TypedStore<K, ConcurrentSkipListSet<NitriteId>> indexStore
        ) {
            this.rocksDB = Objects.requireNonNull(rocksDB);
            this.valueStore = Objects.requireNonNull(valueStore);
            this.indexStore = indexStore;
        }

		public boolean contains(K key) {
			if (this.indexStore == null) {
				// Without an index, a key of any type other than NitriteId fails this cast with
				// ClassCastException.
				return this.valueStore.containsKey((NitriteId) key);
			}
			else {
				return this.indexStore.containsKey(key);
			}
		}

		public V get(K key) {
			if (this.indexStore == null) {
				return this.valueStore.get((NitriteId) key);
			}
			else {
				// Does two lookups, key to id through the index and then id to value; an absent
				// index key gives null, and an index set that does not hold exactly one id throws.
				NitriteId valueId = getSingleNitriteId(this.indexStore.get(key));
				return valueId != null ? this.valueStore.get(valueId) : null;
			}
		}

		public void put(K key, V value) {
			if (this.indexStore == null) {
				this.valueStore.put((NitriteId) key, value);
			}
			else {
				// Each put stores the value under a fresh id and points the index at it; any
				// previous value row is deleted in the same batch, so the index change, the new
				// row and the removal commit together and no row is left without an index entry.
				final NitriteId oldValueId = getSingleNitriteId(this.indexStore.get(key));
				final NitriteId valueId = NitriteId.createNewId();
				final BatchWriter batch = this.rocksDB.newBatch()
						.add(this.indexStore.putOperation(key, new ConcurrentSkipListSet<>(Set.of(valueId))))
						.add(this.valueStore.putOperation(valueId, value));
				if (oldValueId != null) {
					batch.add(this.valueStore.deleteOperation(oldValueId));
				}
				batch.commit();
			}
		}

		public void putInBatch(BatchWriter batch, K key, V value) {
			if (this.indexStore == null) {
				batch.add(this.valueStore.putOperation((NitriteId) key, value));
			}
			else {
				// Adds the same three operations as put to the caller's batch, which the caller
				// must commit; the old id is read from the index at call time.
				final NitriteId oldValueId = getSingleNitriteId(this.indexStore.get(key));
				final NitriteId valueId = NitriteId.createNewId();
				batch.add(this.indexStore.putOperation(key, new ConcurrentSkipListSet<>(Set.of(valueId))));
				batch.add(this.valueStore.putOperation(valueId, value));
				if (oldValueId != null) {
					batch.add(this.valueStore.deleteOperation(oldValueId));
				}
			}
		}

		public void delete(K key) {
			if (this.indexStore == null) {
				this.valueStore.remove((NitriteId) key);
			}
			else {
				// A key absent from the index makes delete a no-op; otherwise the index entry and
				// its value row are removed in one batch.
				NitriteId valueId = getSingleNitriteId(this.indexStore.get(key));
				if (valueId != null) {
					BatchWriter batch = this.rocksDB.newBatch()
							.add(this.indexStore.deleteOperation(key))
							.add(this.valueStore.deleteOperation(valueId));
					batch.commit();
				}
			}
		}

		public void deleteInBatch(BatchWriter batch, K key) {
			if (this.indexStore == null) {
				batch.add(this.valueStore.deleteOperation((NitriteId) key));
			} else {
				final NitriteId valueId = getSingleNitriteId(this.indexStore.get(key));
				if (valueId != null) {
					batch.add(this.indexStore.deleteOperation(key));
					batch.add(this.valueStore.deleteOperation(valueId));
				}
			}
		}

		public CloseableIterator<K> keys() {
			if (this.indexStore == null) {
				// Unchecked cast: without an index, the keys are NitriteIds.
				return (CloseableIterator<K>) this.valueStore.keyIterator();
			}
			else {
				return this.indexStore.keyIterator();
			}
		}

		public CloseableIterator<V> values() {
			// Reads the value store directly, so its order and content follow the value rows, not
			// the index keys.
			return this.valueStore.valueIterator();
		}

		public EntryIterator<K, V> entries() {
			if (this.indexStore == null) {
				return (EntryIterator<K, V>) this.valueStore.entryIterator();
			}
			else {
				return new EntryIteratorByIndex<>(this.valueStore, this.indexStore.entryIterator());
			}
		}

		/**
		 * Emptiness is judged on the value store alone.
		 */
		public boolean isEmpty() {
			return this.valueStore.isEmpty();
		}

		/**
		 * Walks the index entries in index order and resolves each one to its value, yielding
		 * key/value pairs; null index entries and ids whose value row is missing are skipped
		 * rather than ending the iteration.
		 */
		private static final class EntryIteratorByIndex<K, V> extends AbstractCloseableIterator<Map.Entry<K, V>> implements EntryIterator<K, V> {

			private final TypedStore<NitriteId, V> valueStore;
			private final RocksMapIterator<K, ConcurrentSkipListSet<NitriteId>> indexEntries;

			EntryIteratorByIndex(
				TypedStore<NitriteId, V> valueStore,
			    RocksMapIterator<K, ConcurrentSkipListSet<NitriteId>> indexEntries
			) {
				this.valueStore = Objects.requireNonNull(valueStore);
				this.indexEntries = Objects.requireNonNull(indexEntries);
			}

			@Override
			protected Map.Entry<K, V> computeNext() {
				while (indexEntries.hasNext()) {
					Map.Entry<K, ConcurrentSkipListSet<NitriteId>> entryByIndex = indexEntries.next();
					if (entryByIndex != null) {
						// An index set holding other than one id throws from getSingleNitriteId
						// and stops the iteration.
						final var value = this.valueStore.get(getSingleNitriteId(entryByIndex.getValue()));
						if (value != null) {
							return Map.entry(entryByIndex.getKey(), value);
						}
					}
				}
				return endOfData();
			}

			@Override
			public void close() {
				// Only the index iterator is closed; values are fetched with single gets.
				this.indexEntries.close();
			}
		}

		/**
		 * A null set gives null and a one-element set gives its id; an empty or multi-id set
		 * throws IllegalArgumentException, so a set of two ids reports size 2.
		 */
		private static NitriteId getSingleNitriteId(ConcurrentSkipListSet<NitriteId> idSet) {
			if (idSet == null) {
				return null;
			}
			else if (idSet.size() == 1) {
				return idSet.getFirst();
			}
			else {
				throw new IllegalArgumentException(String.format(
					"deserialized nitrite index value has size != 1: %d",
					idSet.size()
				));
			}
		}

	}

}
