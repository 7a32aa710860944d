package io.zalnetia.core.nitritedb.migration.adaptor;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import io.zalnetia.Codec;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;

import org.dratania.rocksdb.api.BlockBasedTableOptions;
import org.dratania.rocksdb.api.BloomFilter;
import org.dratania.rocksdb.api.Options;

/**
 * Database options and objects serialization and deserialization.
 */
final class NitriteDBMigrationUtils {

	static {
		// Runs once, before any Kryo instance is built here, and sets the property for the whole
		// JVM.
		System.setProperty("kryo.unsafe", "false");
	}

	static Options buildDbOptions() {
		return new Options.Builder()
				// cap the total WAL size
				.setMaxTotalWalSize(MAX_TOTAL_WAL_SIZE)
				// keep only one info log file
				.setKeepLogFileNum(MAX_LOG_FILE_NUM)
				// limit the info log file size
				.setMaxLogFileSize(MAX_LOG_FILE_SIZE)
				.setCreateIfMissing(true)
				.build();
	}

	static org.dratania.rocksdb.api.Options buildTableOptions() {
		return new org.dratania.rocksdb.api.Options.Builder()
				// limit the size of the base level
				.setMaxBytesForLevelBase(MAX_BYTES_FOR_LEVEL_BASE)
				.setTableFormatOptions(new BlockBasedTableOptions.Builder()
						.setFilterPolicy(new BloomFilter(BLOOM_FILTER_BITS_PER_KEY))
						.build())
				.build();
	}

	static Kryo createKryo(Map<String, Class<?>> customTypes) {
		// subclass kryo default registry, adding support for registering custom type-name -> class
		var kryoClassResolver = new KryoClassResolver();
		// Registered before customTypes, so a custom entry with the same name overrides it.
		kryoClassResolver.registerCustomType("org.dizitart.no2.collection.NitriteId", NitriteId.class);
		customTypes.forEach(kryoClassResolver::registerCustomType);
		// A null reference resolver disables Kryo reference tracking.
		var kryo = new Kryo(kryoClassResolver, null);
		// Unregistered classes are written by name and resolved back through the resolver above.
		kryo.setRegistrationRequired(false);
		// explicit document serializer
		KryoSerializers.registerDocumentSerializer(kryo);
		// explicit id serializer
		KryoSerializers.registerIdSerializer(kryo);
		return kryo;
	}

    static <T> Codec<T> typedSerializer(
        Kryo kryo,
    	Class<T> type
	) {
		Objects.requireNonNull(kryo, "kryo");
		Objects.requireNonNull(type, "type");
    	return new Codec<>() {
        	@Override
			public T deserialise(byte[] data) {
				try (var input = new Input(data)) {
					// Kryo instances are not thread-safe, and all codecs share one instance, so
					// each codec synchronizes on it.
					synchronized (kryo) {
						return kryo.readObject(input, type);
					}
				}
			}

        	@Override
			public byte[] serialise(T value) {
				// Starts with an 8-byte buffer; -1 removes the size limit, so the buffer grows as
				// needed.
				try (var output = new Output(8, -1)) {
					synchronized (kryo) {
						kryo.writeObject(output, value);
						return output.toBytes();
					}
				}
			}
		};
	}

    static Codec<ConcurrentSkipListSet<NitriteId>> indexSetSerializer(
        Kryo kryo
	) {
        Objects.requireNonNull(kryo, "kryo");
        return new Codec<>() {
			@SuppressWarnings("unchecked")
			@Override
			public ConcurrentSkipListSet<NitriteId> deserialise(byte[] data) {
				try (var input = new Input(data)) {
					synchronized (kryo) {
						// Read as a raw set, so the element type is not checked here.
						return kryo.readObject(input, ConcurrentSkipListSet.class);
					}
				}
			}

			@Override
			public byte[] serialise(ConcurrentSkipListSet<NitriteId> value) {
				try (var output = new Output(8, -1)) {
					synchronized (kryo) {
						kryo.writeObject(output, value);
						return output.toBytes();
					}
				}
			}
		};
	}

    static <T> Codec<T> documentSerializer(
    	Kryo kryo,
    	NitriteDocumentConverter<T> docConverter
	) {
    	Objects.requireNonNull(kryo, "kryo");
    	Objects.requireNonNull(docConverter, "docConverter");
    	return new Codec<>() {
			@Override
			public T deserialise(byte[] data) {
				NitriteDocument doc;
				try (var input = new Input(data)) {
					synchronized (kryo) {
						doc = kryo.readObject(input, NitriteDocument.class);
					}
				}
				// Conversion runs outside the lock, so a slow converter does not hold up other
				// codecs.
				return docConverter.fromDocument(doc);
			}

			@Override
			public byte[] serialise(T object) {
				NitriteDocument doc = docConverter.toDocument(object);
				try (var output = new Output(8, -1)) {
					synchronized (kryo) {
						kryo.writeObject(output, doc);
						return output.toBytes();
					}
				}
			}
		};
	}

	/**
	 * Max total Write-Ahead-Logs size, after which a flush is triggered.
	 */
	private static final long MAX_TOTAL_WAL_SIZE = 512 * 1024 * 1024L;

	/**
	 * Amount of info log files to keep before deleting them.
	 */
	private static final int MAX_LOG_FILE_NUM = 1;

	/**
	 * Max info log file size
	 */
	private static final int MAX_LOG_FILE_SIZE = 1;

	/**
	 * Max bytes for level base to limit it to 256MB
	 */
	private static final long MAX_BYTES_FOR_LEVEL_BASE = 256 * 1024 * 1024L;

	/**
	 * Bloom filter bits stored per key
	 */
	private static final int BLOOM_FILTER_BITS_PER_KEY = 10;

	private NitriteDBMigrationUtils() {}

}
