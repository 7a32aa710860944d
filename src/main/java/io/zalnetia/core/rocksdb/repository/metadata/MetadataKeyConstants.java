/*
 * Defines four package-private single-character string constants for use within this package.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

public class MetadataKeyConstants {
  static final String keyFirst = "a";
  static final String keySecond = "c";
  static final String keyThird = "u";
  static final String keyFourth = "2";
}
