/*
 * Adapts an SmbRandomAccessFile to OutputStream, writing at the file's current position; SmbFiles
 * writes through it and closes the file itself afterwards.
 */
package io.zalnetia;

import java.io.IOException;
import java.io.OutputStream;

import jcifs.smb.SmbRandomAccessFile;

public class SmbRandomAccessOutputStream extends OutputStream {
	private final SmbRandomAccessFile file;

	public  SmbRandomAccessOutputStream(SmbRandomAccessFile file) {
		this.file = file;
	}

	@Override
	public void write(int b) throws IOException {
		file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// the underlying file is left open; its owner closes it
	}
}
