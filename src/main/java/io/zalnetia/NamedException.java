package io.zalnetia;

/**
 * An error about one named item, such as a block, which the catcher can name again.
 */
public class NamedException extends Exception {

	private final String name;

	public NamedException(String name, String message) {
		super(message);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
