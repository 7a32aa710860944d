/*
 * Gathers shared constants: slash separators, a file name, fixed integer sizes and masks, a
 * conflict suffix and serialization key names, all as public static finals with no behaviour.
 */
package io.zalnetia.common;

public class Constants {
	public static final String SLASH = "/";
	public static final char SLASH_CHAR = '/';
	/**
	 * Built from SLASH_CHAR, so it holds the same "/" text as SLASH.
	 */
	public static final String SLASH_STRING = Character.toString(SLASH_CHAR);
	public static final String DEFACING_FILE_NAME = "defacing.json";
	public static final int SIZE_512 = 512;
	/**
	 * Equals Long.MIN_VALUE.
	 */
	public static final long MIN_LONG_VALUE = -9223372036854775808L;
	public static final long ZERO_LONG_VALUE = 0L;
	public static final int SIZE_32768 = 32768;
	public static final int SIZE_256 = 256;
	public static final int SIZE_65536 = 65536;
	public static final int MASK_4194307 = 4194307;
	public static final int MASK_1507328 = 1507328;
	public static final int MASK_1179648 = 1179648;
	public static final int SIZE_1048576 = 1048576;
	public static final int MASK_393216 = 393216;
	public static final int MASK_262144 = 262144;
	public static final int MASK_131072 = 131072;
	/**
	 * Holds the same value as SIZE_65536, as SIZE_256_ALT does SIZE_256; they are distinct names
	 * for equal values.
	 */
	public static final int SIZE_65536_ALT = 65536;
	public static final int SIZE_16384 = 16384;
	public static final int MASK_448 = 448;
	public static final int SIZE_256_ALT = 256;
	public static final int SIZE_128 = 128;
	public static final int SIZE_64 = 64;
	public static final int SIZE_56 = 56;
	public static final int SIZE_32 = 32;
	public static final int SIZE_16 = 16;
	public static final int SIZE_8 = 8;
	public static final int SIZE_7 = 7;
	public static final int SIZE_4 = 4;
	public static final int SIZE_2 = 2;
	public static final int SIZE_1 = 1;
	public static final String CONFLICT_SUFFIX = "_conflict";
	/**
	 * Each serialization key holds its camelCase name as text, so SERIALIZATION_VALUE is
	 * "serializationValue".
	 */
	public static final String SERIALIZATION_BUILDER = "serializationBuilder";
	public static final String SERIALIZATION_METADATA = "serializationMetadata";
	public static final String SERIALIZATION_VALUE = "serializationValue";
	public static final String CODE_VERSION = "codeVersion";
	public static final String FIELDS = "fields";
}
