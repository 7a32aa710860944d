/*
 * Adapts an SmbRandomAccessFile to OutputStream by writing at the file's current position. Closing
 * the stream does nothing, so whoever opened the file must close it.
 */
package io.zalnetia;

import java.io.IOException;
import java.io.OutputStream;

import jcifs.smb.SmbRandomAccessFile;

public class SmbOutputStream extends OutputStream {
	
	private final SmbRandomAccessFile file;
	
	public SmbOutputStream(final SmbRandomAccessFile file) {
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
		// Intentionally leaves the underlying file open
	}


}
