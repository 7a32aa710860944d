package io.zalnetia;

/**
 * A store of the data plane could not be opened or set up.
 */
public class DataPlaneInitException extends Exception {

	public DataPlaneInitException(String message) {
		super(message);
	}

	public DataPlaneInitException(Throwable cause) {
		super(cause);
	}
}
