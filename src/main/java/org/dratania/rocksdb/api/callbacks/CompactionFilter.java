package org.dratania.rocksdb.api.callbacks;

import java.util.Objects;

/**
 * Callback interface
 */
public interface CompactionFilter  {
	String name();
	Result filter(int level, byte[] key, byte[] value);
	public static final class Result {
		/**
		 * <p>To be used every time there is a change in value.</p>
		 */
		public static Result toChange(byte[] newValue) {
			// A changed value must be non-null, because a null newValue marks the keep and
			// filter-out results.
			return new Result(false, Objects.requireNonNull(newValue));
		}

		/**
		 * <p>To be used to filter out the current key/value pair.</p>
		 */
		public static Result toFilterOut() {
			return TO_FILTER_OUT_RESULT;
		}

		/**
		 * <p>To be used to keep the key/value pair as is.</p>
		 */
		public static Result toKeep() {
			return TO_KEEP_RESULT;
		}

		/**
		 * These results carry no value, so one shared instance of each serves every call.
		 */
		private static final Result TO_FILTER_OUT_RESULT = new Result(true, null);
		private static final Result TO_KEEP_RESULT = new Result(false, null);

		private final boolean toFilterOut;

		private final byte[] newValue;

		private Result(boolean toFilterOut, byte[] newValue) {
			this.toFilterOut = toFilterOut;
			this.newValue = newValue;
		}

		public boolean isToFilterOut() {
			return toFilterOut;
		}

		public byte[] getNewValue() {
			return newValue;
		}
	}

}
