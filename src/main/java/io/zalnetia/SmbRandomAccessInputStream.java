/*
 * Adapts an SmbRandomAccessFile to InputStream, reading from the file's current position; closing
 * the stream also closes the file.
 */
package io.zalnetia;

import java.io.IOException;
import java.io.InputStream;

import jcifs.smb.SmbRandomAccessFile;

public class SmbRandomAccessInputStream extends InputStream {
	private final SmbRandomAccessFile file;

	public SmbRandomAccessInputStream(SmbRandomAccessFile file) {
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
		file.close();
	}
}
