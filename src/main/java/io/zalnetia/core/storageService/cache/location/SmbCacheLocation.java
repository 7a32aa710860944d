/*
 * Stores cache data in a file on an SMB share through jcifs. Each read, write and length change
 * opens the random access file, does its work and closes it again. On SmbException or
 * RuntimeCIFSException it also closes the file, wrapping the latter in IOException. After close,
 * those methods and getLength throw IOException, while the stream openers log an error and return
 * null.
 */
package io.zalnetia.core.storageService.cache.location;

import io.zalnetia.common.Loggers;
import io.zalnetia.SmbInputStream;
import io.zalnetia.SmbOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import jcifs.RuntimeCIFSException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public class SmbCacheLocation extends CacheLocation {

	private final SmbFile smbFile;

	private final SmbRandomAccessFile randomAccessFile;

	String path;

	/**
	 * Set by close and checked before each access.
	 */
	private final AtomicBoolean closed;

	public SmbCacheLocation(final SmbFile file, final String path) throws SmbException {
		smbFile = file;
		this.path = path;
		randomAccessFile = new SmbRandomAccessFile(file, path);
		closed = new AtomicBoolean(false);
	}

	@Override
	public long getLength() throws IOException {
		if (!closed.get()) {
			// Taken from smbFile, so no open of the random access file is needed.
			return smbFile.length();
		} else {
			throw new IOException("Cannot get length of closed smbRaf");
		}
	}

	@Override
	public void setLength(final long fileSize) throws IOException {
		if (!closed.get()) {
			try {
				randomAccessFile.open();

				randomAccessFile.setLength(fileSize);

				randomAccessFile.close();
			} catch (SmbException e) {
				randomAccessFile.close();
				throw e;
			} catch (RuntimeCIFSException e) {
				randomAccessFile.close();
				throw new IOException(e);
			}
		} else {
			throw new IOException("Cannot set length of closed smbRaf");
		}
	}

	@Override
	public InputStream openInputStream() {
		if (!closed.get()) {
			// The stream shares randomAccessFile with the positioned methods.
			return new SmbInputStream(randomAccessFile);
		} else {
			Loggers.systemLogger.error("Cannot obtain input stream from closed smbRaf");
		}
		return null;
	}

	@Override
	public OutputStream openOutputStream() {
		if (!closed.get()) {
			return new SmbOutputStream(randomAccessFile);
		} else {
			Loggers.systemLogger.error("Cannot obtain output stream from closed smbRaf");
		}
		return null;
	}

	@Override
	public void readAt(byte[] buf, final long readOffset) throws IOException {
		if (!closed.get()) {
			try {
				randomAccessFile.open();

				randomAccessFile.seek(readOffset);
				randomAccessFile.read(buf);

				randomAccessFile.close();
			} catch (SmbException e) {
				randomAccessFile.close();
				throw e;
			} catch (RuntimeCIFSException e) {
				randomAccessFile.close();
				throw new IOException(e);
			}
		} else {
			throw new IOException("Cannot read from closed smbRaf");
		}
	}

	@Override
	public void writeAt(byte[] buf, final long offset, final int fileSize) throws IOException {
		if (!closed.get()) {
			try {
				randomAccessFile.open();

				randomAccessFile.seek(offset);
				randomAccessFile.write(buf);
				// Runs after every write, so writing one page also sets the whole file to
				// fileSize.
				randomAccessFile.setLength(fileSize);

				randomAccessFile.close();
			} catch (SmbException e) {
				randomAccessFile.close();
				throw e;
			} catch (RuntimeCIFSException e) {
				randomAccessFile.close();
				throw new IOException(e);
			}
		} else {
			throw new IOException("Cannot write to closed smbRaf");
		}
	}

	@Override
	public void close() throws IOException {
		randomAccessFile.close();
		smbFile.close();
		closed.getAndSet(true);
	}
}
