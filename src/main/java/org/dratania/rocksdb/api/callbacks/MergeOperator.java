/*
 * Defines a Java merge operator with a name plus partial and full merge steps, each returning a
 * Result that pairs a success flag with the merged value or operand.
 */
package org.dratania.rocksdb.api.callbacks;

import java.util.List;

public interface MergeOperator {

	String name();

	Result partialMerge(byte[] key, List<byte[]> operands);

	Result fullMerge(byte[] key, byte[] existingValue, List<byte[]> operands);

	public static final class Result {
		public static Result ok(byte[] newValueOrOperand) {
		return new Result(true, newValueOrOperand);
	}

		/**
		 * Always returns the same shared instance, which carries no value.
		 */
		public static Result error() {
			return ERROR_RESULT;
		}

		private static final Result ERROR_RESULT = new Result(false, null);

		private final boolean success;

		private final byte[] newValueOrOperand;

		private Result(boolean success, byte[] newValueOrOperand) {
			this.success = success;
			this.newValueOrOperand = newValueOrOperand;
		}

		public boolean isSuccess() {
			return success;
		}

		public byte[] getNewValueOrOperand() {
			return newValueOrOperand;
		}

	}

}
