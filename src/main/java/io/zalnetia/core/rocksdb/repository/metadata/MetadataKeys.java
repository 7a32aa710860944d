/*
 * Holds one package-private string constant, KEY, for this package.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

public class MetadataKeys {
	static final String KEY = "d";
}
