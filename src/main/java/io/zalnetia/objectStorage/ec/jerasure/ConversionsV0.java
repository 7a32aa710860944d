/*
 * Converts encoded rows to and from the Jerasure v0 block layout: a Java object stream holding a
 * UTF row key, an int payload length and the payload. createBlocks makes rows 0..k-1 from slices
 * of the input and rows k..k+m-1 from the pooled recovery buffer, all sharing one parameters
 * object. createDecodingContext takes the first block's parameters as the reference, rejects any
 * block that differs, parses every block into a map sorted by row and checks the row range.
 */
package io.zalnetia.objectStorage.ec.jerasure;

import io.zalnetia.objectStorage.ec.EC;
import io.zalnetia.objectStorage.ec.UnsuccessfulDecodeException;
import io.zalnetia.objectStorage.ec.util.BytesWrapper;
import io.zalnetia.objectStorage.ec.util.PooledBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SequencedMap;
import java.util.TreeMap;

final class ConversionsV0 {
    static List<EC.Block> createBlocks(byte[] data, PooledBytes recoveryRows, int blockSize, int k, int m, int w) {
        var params = new JerasureParamsV0(data.length, k, m, w);
        var blocks = new ArrayList<EC.Block>(k + m);
        for (int i = 0; i < k; i++) {
            // Data row i starts at i*blockSize in the input, e.g. blockSize 4 and k 3 give offsets
            // 0, 4 and 8.
            EC.BlockBytes blockBytes = formatBlock(EC.ZeroPaddedBytes.of(data, i * blockSize, blockSize), i, k);
            blocks.add(new EC.Block(params, blockBytes));
        }
        for (int i = 0; i < m; i++) {
            // Recovery rows lie end to end in the pooled buffer, starting at the buffer's own
            // offset rather than at 0.
            int pos = recoveryRows.offset() + i * blockSize;
            EC.BlockBytes blockBytes = formatBlock(EC.PooledBytesAdaptor.of(recoveryRows, pos, blockSize), k + i, k);
            blocks.add(new EC.Block(params, blockBytes));
        }
        return blocks;
    }

    static DecodingContext createDecodingContext(List<EC.Block> blocks) throws UnsuccessfulDecodeException {
        if (blocks.isEmpty()) {
            throw new UnsuccessfulDecodeException.InsufficientBlocksException("No input blocks provided for decoding");
        }

        // The first block's parameters are the reference that every block, itself included, is
        // compared against.
        if (!(blocks.getFirst().parameters() instanceof JerasureParamsV0 expectedParams)) {
            throw new UnsuccessfulDecodeException.InvalidParametersException("Unsupported parameters");
        }

        int originalSize = expectedParams.originalSize();
        int k = expectedParams.k();
        int m = expectedParams.m();
        int w = expectedParams.w();

        // A repeated row overwrites the earlier one, so the last block with that key wins.
        final TreeMap<Integer, BytesWrapper> dict = new TreeMap<>();

        for (var block : blocks) {
            if (block.parameters() instanceof JerasureParamsV0 blockParams) {
                if (blockParams.k() != k ||
                        blockParams.m() != m ||
                        blockParams.w() != w ||
                        blockParams.originalSize() != originalSize) {
                    throw new UnsuccessfulDecodeException.InvalidParametersException(
                            "Mismatched parameters: k=%d, m=%d, w=%d, originalSize=%d (expected k=%d, m=%d, w=%d, originalSize=%d)"
                                    .formatted(
                                            blockParams.k(), blockParams.m(), blockParams.w(), blockParams.originalSize(),
                                            k, m, w, originalSize
                                    )
                    );
                }
                try {
                    parseBlock(block.bytes(), k, dict);
                } catch (IOException e) {
                    throw new UnsuccessfulDecodeException(e);
                }
            } else {
                throw new UnsuccessfulDecodeException.InvalidParametersException("Unsupported parameters");
            }
        }

        // Each block adds an entry or throws, so the map is not empty here. m keys are bounded
        // only from below: with k 4 and m 2, key m3 gives row 6 and fails here, and a huge m
        // number can overflow the sum to a negative row.
        if (dict.firstKey() < 0 || dict.lastKey() >= k + m) {
            throw new UnsuccessfulDecodeException(new IOException("Jerasure v0 row is out of range"));
        }

        return new DecodingContext(dict, originalSize, k, m, w, expectedParams.calculateBlockSize());
    }

    private static EC.BlockBytes formatBlock(EC.BlockBytes blockBytes, int row, int k) {
        var outputStream = new ByteArrayOutputStream();
        // Closing the stream after flush pushes every byte into outputStream before toByteArray
        // reads it.
        try (var oos = new ObjectOutputStream(outputStream)) {
            oos.writeUTF(formatRowToKey(row, k));
            oos.writeInt(blockBytes.length());
            blockBytes.writeExternal(oos);
            oos.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new EC.SimpleBytes(outputStream.toByteArray());
    }

    private static void parseBlock(EC.BlockBytes blockBytes, int k, SequencedMap<Integer, BytesWrapper> output) throws IOException {
        try (var ois = new ObjectInputStream(blockBytes.asInputStream())) {
            final String readKey = ois.readUTF();
            int row = parseRowFromKey(readKey, k);
            int length = ois.readInt();
            // A payload cannot be longer than the whole serialized block, so a larger length is
            // rejected as corrupt before the array is allocated.
            if (length < 0 || length > blockBytes.length()) {
                throw new IOException("Invalid Jerasure v0 block data length - %d".formatted(length));
            }
            byte[] bytes = new byte[length];
            ois.readFully(bytes);
            output.put(row, BytesWrapper.of(bytes));
        }
    }

    private static String formatRowToKey(int row, int k) {
        // Keys are one-based: with k 3, rows 0..2 become k1..k3, and rows 3 and 4 become m1 and
        // m2.
        return row < k ? "k" + (row + 1) : "m" + (row + 1 - k);
    }

    private static int parseRowFromKey(String key, int k) throws IOException {
        final String errorMsg = "Could not parse Jerasure v0 row from key - %s";
        // k-row
        if (key.startsWith("k")) {
            int kRow;
            try {
                // Parsing starts after the prefix; a bare k fails parseInt, and the out-of-range
                // IOException is not caught by the clause below.
                kRow = Integer.parseInt(key, 1, key.length(), 10);
                if (kRow < 1 || kRow > k) {
                    throw new IOException(errorMsg.formatted("K-row number is out of range"));
                }
            } catch (NumberFormatException e) {
                throw new IOException(errorMsg.formatted("invalid K-row number format"), e);
            }
            return kRow - 1;
        }

        // m-row
        if (key.startsWith("m")) {
            int mAdded;
            try {
                mAdded = Integer.parseInt(key, 1, key.length(), 10);
                if (mAdded < 1) {
                    throw new IOException(errorMsg.formatted("M-row number is out of range"));
                }
            } catch (NumberFormatException e) {
                throw new IOException(errorMsg.formatted("invalid M-row number format"), e);
            }
            // Inverse of formatRowToKey: m1 maps to row k; the upper bound is checked by the
            // caller.
            return k + mAdded - 1;
        }

        throw new IOException(errorMsg.formatted("invalid row prefix (expected 'k' or 'm')"));
    }

    private ConversionsV0() {
    }
}
