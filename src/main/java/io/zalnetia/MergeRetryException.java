package io.zalnetia;

/**
 * A cloud fragment could not be merged yet (its root node is missing locally); the whole merge
 * can be tried again later.
 */
public class MergeRetryException extends PlainException {

	public MergeRetryException(String s) {
		super(s);
	}
}
