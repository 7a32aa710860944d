package io.zalnetia;

/**
 * A node cannot be moved or renamed to the requested place, for example into itself or below
 * one of its own descendants.
 */
public class InvalidMoveException extends Exception {

	public InvalidMoveException() {
	}

	public InvalidMoveException(String s) {
		super(s);
	}
}
