package io.zalnetia;

/**
 * No namespace (volume data) is open under the given id.
 */
public class InvalidNamespaceException extends Exception {

	public InvalidNamespaceException(String namespaceId) {
		super("Invalid namespace '" + namespaceId + "'");
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
