/*
 * Checked exception with no message or fields, only a serial version id.
 */
package io.zalnetia;

public class SerializedException extends Exception {
	private static final long serialVersionUID = 4308024176580966582L;
}
