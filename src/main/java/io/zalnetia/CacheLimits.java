/*
 * Shared numeric limits and size tables held as static constants; several sizes are multiples of
 * CHUNK_SIZE (2048), and the maps built with Map.of cannot be modified.
 */
package io.zalnetia;

import java.util.Map;

public class CacheLimits {
	public static final int CHUNK_SIZE = 2048;
	public static final double SAMPLE_RATIO = 0.05;
	public static final double MIN_FLOAT = 9.5367431640625E-8;
	public static final boolean ENABLED = true;
	public static final int DEFAULT_LIMIT = 25000;
	/**
	 * Keyed by the strings shown; for example "0" maps to 1125 * 2048 = 2,304,000.
	 */
	public static final Map<String, Integer> SIZE_BY_AGE = Map.of("0", 1125*CHUNK_SIZE, "30", 1625*CHUNK_SIZE,
			"90", 4125*CHUNK_SIZE, "180", 4125*CHUNK_SIZE, "365", 4125*CHUNK_SIZE);
	/**
	 * Each value is exactly half of the SIZE_BY_AGE value under the same key, e.g. 1,152,000 is
	 * half of 2,304,000.
	 */
	public static final Map<String, Integer> SIZE_BY_AGE_SMALL = Map.of("0", 1152000, "30", 1664000,
			"90", 4224000, "180", 4224000, "365", 4224000);
	public static final int BATCH_LIMIT = 200;
	public static final int FULL_CACHE = 4125*CHUNK_SIZE;
	/**
	 * Exactly half of FULL_CACHE, which is 4125 * 2048 = 8,448,000.
	 */
	public static final int HALF_CACHE = 4224000;
	public static final int SMALL_LIMIT = 10000;
	public static final int LARGE_LIMIT = 30000;
	public static final int MEDIUM_LIMIT = 1024*CHUNK_SIZE;
	public static final int BIG_LIMIT = 5*1024*CHUNK_SIZE;
	public static final int TINY_LIMIT = 250*CHUNK_SIZE;
	public static final int MAX_BLOCK = 4*1024*CHUNK_SIZE;
	public static final int ZERO = 0;
	public static final int TIMEOUT_MS = 60000;
}
