/*
 * Abstract store for a cached block's bytes. Subclasses supply positioned reads and writes and
 * length changes. The concrete methods split content into chunkSize pages. When encryption is on,
 * each page passes through the context's AdiantumCipher with a key built from the id and page
 * index. Pages under 16 bytes go to the cipher padded to 16, and lengths are rounded with
 * alignTo16Bytes. readBlock and writeBlock lock on the location object around the raw I/O.
 */
package io.zalnetia.core.storageService.cache.location;

import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.AdiantumCipher;
import io.zalnetia.CacheContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CacheLocation {

	/**
	 * Growing, a zero size and an unencrypted file only change the length. Shrinking an encrypted
	 * file re-encrypts the new last page: it decrypts the old page, keeps the first pageRealSize
	 * bytes and encrypts them again. E.g. with a chunkSize of 131072, cutting to 200000 gives
	 * lastPageIndex 1, lastPageOffset 131072 and pageRealSize 68928.
	 */
	public void setSize(final CacheContext ctx, final String id, final int fileSize, final boolean encrypt) throws IOException {
		if (fileSize == 0) {
			setLength(fileSize);
			return;
		}
		if (!encrypt) {
			setLength(fileSize);
			return;
		}

		int lastPageIndex = CommonUtils.chunkIndex(fileSize);
		int lastPageOffset = lastPageIndex * CommonUtils.chunkSize;
		int pageRealSize = fileSize - lastPageOffset;

		final long len = getLength();

		// growing: no page to re-encrypt
		if (len < fileSize) {
			setLength(fileSize);
			return;
		}

		int pageLength = (int) Math.min(CommonUtils.chunkSize, len - lastPageOffset);
		// The buffer is never under 16 bytes, the minimum page length written elsewhere in this
		// class.
		byte[] buf = new byte[pageLength < 16 ? 16 : pageLength];
		readAt(buf, lastPageOffset);
		byte[] decryptedBuf = ctx.getCipher().decrypt(buf, CommonUtils.keyBytes(id, lastPageIndex));

		setLength(fileSize < 16 ? 16 : fileSize);
		// a cut page of under 16 bytes is encrypted as 16 (zero-padded), the length its reads decrypt
		byte[] encryptedBlocks = ctx.getCipher().encrypt(Arrays.copyOf(Arrays.copyOfRange(decryptedBuf, 0, pageRealSize), pageRealSize > 0 && pageRealSize < 16 ? 16 : pageRealSize), CommonUtils.keyBytes(id, lastPageIndex));
		writeAt(encryptedBlocks, lastPageOffset, CommonUtils.alignTo16Bytes(fileSize < 16 ? 16 : fileSize));

	}

	public abstract long getLength() throws IOException;

	public abstract void setLength(long fileSize) throws IOException;

	public abstract InputStream openInputStream();

	public abstract OutputStream openOutputStream();

	public abstract void readAt(byte[] buf, long readOffset) throws IOException;

	public abstract void writeAt(byte[] buf, long offset, int fileSize) throws IOException;

	public abstract void close() throws IOException;

	public byte[] readAll(CacheContext ctx, String id, boolean encrypt, int fileSize) throws IOException {
		return readAllBlocks(ctx.getCipher(), id, encrypt, fileSize);
	}

	/**
	 * Reads fileSize bytes from offset 0 and, when encrypted, decrypts them page by page in place.
	 * Only the first fileSize-offset decrypted bytes of each page are copied back.
	 */
	public byte[] readAllBlocks(AdiantumCipher cipher, String id, boolean encrypt, int fileSize) throws IOException {
		byte[] memBuf = new byte[fileSize];
		readAt(memBuf, 0);
		if (encrypt) {
			// decrypt all blocks by file size
			int loaded = 0, pi = 0;
			while (loaded < memBuf.length) {
				int offset = pi * CommonUtils.chunkSize, p = CommonUtils.chunkIndex(offset);
				byte[] block = new byte[Math.max(16, Math.min(CommonUtils.chunkSize, fileSize - offset))];
				// A last page under 16 bytes was stored padded to 16, beyond what memBuf holds, so
				// it is read again from storage.
				if (block.length > fileSize - offset) {
					readAt(block, offset);
				} else {
					System.arraycopy(memBuf, offset, block, 0, block.length);
				}
				byte[] decrypted = cipher.decrypt(block, CommonUtils.keyBytes(id, p));
				System.arraycopy(decrypted, 0, memBuf, offset, Math.min(decrypted.length, fileSize - offset));
				loaded += decrypted.length;
				pi++;
			}
		}

		return memBuf;
	}

	/**
	 * Encrypts in place in the caller's cacheData array, so the caller sees encrypted bytes
	 * afterward. When the last page is padded, stored becomes a longer copy holding the full
	 * encrypted page. E.g. 131080 bytes with a chunkSize of 131072: the 8-byte tail is padded to
	 * 16, and stored grows to 131088.
	 */
	public void writeAll(CacheContext ctx, String id, byte[] cacheData, boolean encrypt) throws IOException {
		byte[] stored = cacheData;
		if (encrypt) {
			// encrypt all blocks by file size
			int loaded = 0, pi = 0;
			while (loaded < cacheData.length) {
				int offset = pi * CommonUtils.chunkSize, p = CommonUtils.chunkIndex(offset);
				byte[] block = new byte[Math.max(16, Math.min(CommonUtils.chunkSize, cacheData.length - offset))];
				System.arraycopy(cacheData, offset, block, 0, Math.min(block.length, cacheData.length - offset));
				byte[] decrypted = ctx.getCipher().encrypt(block, CommonUtils.keyBytes(id, p));
                System.arraycopy(decrypted, 0, cacheData, offset, Math.min(decrypted.length, cacheData.length - offset));
				if (offset + decrypted.length > cacheData.length) {
					stored = Arrays.copyOf(cacheData, offset + decrypted.length);
					System.arraycopy(decrypted, 0, stored, offset, decrypted.length);
				}
				loaded += decrypted.length;
				pi++;
			}
		}
		writeAt(stored, 0, stored.length);
	}

    /**
     * Returns page index as a full chunkSize array. It reads the stored page (at least 16 bytes),
     * decrypts it if needed, and leaves the rest zero when the page is short.
     */
    public byte[] readBlock(CacheContext ctx, final String key, final int fileSize, final int index, final boolean isEncrypted) throws IOException {
        int pageLength = Math.min(CommonUtils.chunkSize, fileSize - (index * CommonUtils.chunkSize));
        pageLength = pageLength < 16 ? 16 : pageLength;
        byte[] buf = new byte[pageLength];
        synchronized (this) {
            readAt(buf, index * CommonUtils.chunkSize);
        }
        if (isEncrypted) {
            buf = ctx.getCipher().decrypt(buf, CommonUtils.keyBytes(key, index));
        }
        if (buf.length == CommonUtils.chunkSize) {
            return buf;
        } else {
            byte[] exactSize = new byte[CommonUtils.chunkSize];
            System.arraycopy(buf, 0, exactSize, 0, buf.length);
            return exactSize;
        }
    }

    /**
     * A full page is encrypted or written as is. A shorter last page takes only its first
     * pageLength bytes (at least 16) of data before encryption, so data must hold that many. The
     * file length is then set to fileSize rounded by alignTo16Bytes.
     */
    public void writeBlock(CacheContext ctx, final String id, AtomicInteger fileSize, int index, byte[] data, boolean encrypt) throws IOException {
        int pageLength = Math.min(CommonUtils.chunkSize, fileSize.get() - index * CommonUtils.chunkSize);
        pageLength = pageLength < 16 ? 16 : pageLength;
        byte[] pageBuf = new byte[pageLength];
        if (pageBuf.length == CommonUtils.chunkSize) {
            if (encrypt) {
                pageBuf = ctx.getCipher().encrypt(data, CommonUtils.keyBytes(id, index));
            } else {
                pageBuf = data;
            }
        } else {
            System.arraycopy(data, 0, pageBuf, 0, pageBuf.length);
            if (encrypt) {
                pageBuf = ctx.getCipher().encrypt(pageBuf, CommonUtils.keyBytes(id, index));
            }
        }

        synchronized (this) {
            writeAt(pageBuf, index * CommonUtils.chunkSize, CommonUtils.alignTo16Bytes(fileSize.get()));
        }
    }
}
