/*
 * Adapts an SmbRandomAccessFile to InputStream by reading from the file's current position.
 * Closing the stream does nothing, so whoever opened the file must close it.
 */
package io.zalnetia;

import java.io.IOException;
import java.io.InputStream;

import jcifs.smb.SmbRandomAccessFile;

public class SmbInputStream extends InputStream {
	
	private final SmbRandomAccessFile file;
	
	public SmbInputStream(final SmbRandomAccessFile file) {
		this.file = file;
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Intentionally leaves the underlying file open
	}

}
