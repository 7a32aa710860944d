package io.zalnetia;

/**
 * Thrown when the signer for a given namespace is not known.
 */
public class SignerUnknownException extends RuntimeException {

	public SignerUnknownException(String msg) {
		// The given text is appended after a fixed prefix.
		super("Metadata signer not known yet for namespace " + msg);
	}
}
