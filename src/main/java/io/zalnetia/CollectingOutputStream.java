/*
 * Output stream base whose subclasses return everything written to them as one byte array.
 */
package io.zalnetia;

import java.io.OutputStream;

public abstract class CollectingOutputStream extends OutputStream {
	public abstract byte[] toByteArray();
}
