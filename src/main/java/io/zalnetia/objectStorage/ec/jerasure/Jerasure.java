package io.zalnetia.objectStorage.ec.jerasure;

import io.zalnetia.objectStorage.ec.EC;
import io.zalnetia.objectStorage.ec.UnsuccessfulDecodeException;
import io.zalnetia.objectStorage.ec.UnsuccessfulEncodeException;
import io.zalnetia.objectStorage.ec.util.BytesWrapper;
import io.zalnetia.objectStorage.ec.util.PooledBytes;
import io.zalnetia.objectStorage.ec.util.PooledBytesAllocator;
import io.zalnetia.objectStorage.ec.util.ReedSolomon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reed-Solomon erasure code in the Jerasure layout: GF(2^8) with the polynomial
 * x^8+x^4+x^3+x^2+1 (w = 8) and the systematic coding matrix made from a Vandermonde matrix.
 * The data is cut into k rows of equal size (zero-padded) and m recovery rows are added. Version 0
 * blocks carry their row name inside the block bytes; version 1 blocks carry their row in the
 * parameters.
 */
public final class Jerasure {

    public enum Version {
        V0(EC.Version.JERASURE_V0),
        V1(EC.Version.JERASURE_V1);

        private final EC.Version ecVersion;

        Version(EC.Version ecVersion) {
            this.ecVersion = ecVersion;
        }

        public EC.Version ecVersion() {
            return ecVersion;
        }
    }

    static final int W = 8;
    private static final int POLYNOMIAL = 0x11D;
    private static final byte[] EXP = new byte[512];
    private static final int[] LOG = new int[256];

    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = (byte) x;
            LOG[x] = i;
            x <<= 1;
            if (x >= 256) {
                x ^= POLYNOMIAL;
            }
        }
        for (int i = 255; i < 512; i++) {
            EXP[i] = EXP[i - 255];
        }
    }

    static final ReedSolomon.Field FIELD = new ReedSolomon.Field() {
        @Override
        public byte multiply(byte x, byte y) {
            return x == 0 || y == 0 ? 0 : EXP[LOG[x & 0xff] + LOG[y & 0xff]];
        }

        @Override
        public byte inverse(byte x) {
            return EXP[255 - LOG[x & 0xff]];
        }
    };

    private Jerasure() {
    }

    /**
     * Row size for the data: a k-th of it, rounded up to whole 8-byte words.
     */
    static int blockSize(int originalSize, int k) {
        int row = (originalSize + k - 1) / k;
        return (row + 7) / 8 * 8;
    }

    /**
     * The m x k coding rows: the (k + m) x k Vandermonde matrix on the points 0 .. k + m - 1,
     * multiplied by the inverse of its top k rows, keeps the rows below the identity.
     */
    static ReedSolomon codec(int k, int m) {
        byte[][] vandermonde = new byte[k + m][k];
        for (int i = 0; i < k + m; i++) {
            byte power = 1;
            for (int j = 0; j < k; j++) {
                vandermonde[i][j] = power;
                power = FIELD.multiply(power, (byte) i);
            }
        }
        byte[][] top = new byte[k][];
        System.arraycopy(vandermonde, 0, top, 0, k);
        byte[][] topInverse;
        try {
            topInverse = new ReedSolomon(FIELD, k, new byte[0][]).invert(top);
        } catch (UnsuccessfulDecodeException e) {
            throw new IllegalStateException(e);
        }
        byte[][] coding = new byte[m][k];
        for (int r = 0; r < m; r++) {
            for (int j = 0; j < k; j++) {
                byte sum = 0;
                for (int t = 0; t < k; t++) {
                    sum ^= FIELD.multiply(vandermonde[k + r][t], topInverse[t][j]);
                }
                coding[r][j] = sum;
            }
        }
        return new ReedSolomon(FIELD, k, coding);
    }

    public static EC.EncodingResult encode(byte[] input, EC.Configuration configuration, Version version, PooledBytesAllocator allocator) {
        Objects.requireNonNull(input);
        final int k = configuration.k();
        final int m = configuration.m();
        if (k < 1 || m < 0 || k + m > 256) {
            throw new UnsuccessfulEncodeException.InvalidParametersException("Invalid k=%d, m=%d".formatted(k, m));
        }
        final int blockSize = blockSize(input.length, k);
        final PooledBytes recovery = allocator.allocate(m * blockSize);
        codec(k, m).encode(input, blockSize, recovery.array(), recovery.offset());
        final List<EC.Block> blocks;
        if (version == Version.V0) {
            blocks = ConversionsV0.createBlocks(input, recovery, blockSize, k, m, W);
        } else {
            blocks = new ArrayList<>(k + m);
            for (int i = 0; i < k; i++) {
                blocks.add(new EC.Block(new JerasureParamsV1(input.length, k, m, W, i), EC.ZeroPaddedBytes.of(input, i * blockSize, blockSize)));
            }
            for (int i = 0; i < m; i++) {
                blocks.add(new EC.Block(new JerasureParamsV1(input.length, k, m, W, k + i),
                        EC.PooledBytesAdaptor.of(recovery, recovery.offset() + i * blockSize, blockSize)));
            }
        }
        return new EC.EncodingResult(blocks).onClose(recovery::close);
    }

    public static byte[] decode(EC.Block[] blocks, Version version) throws UnsuccessfulDecodeException {
        return decode(List.of(blocks), version);
    }

    public static byte[] decode(List<EC.Block> blocks, Version version) throws UnsuccessfulDecodeException {
        final Map<Integer, byte[]> rows = new HashMap<>();
        final int originalSize, k, m, blockSize;
        if (version == Version.V0) {
            DecodingContext context = ConversionsV0.createDecodingContext(blocks);
            originalSize = context.originalSize();
            k = context.k();
            m = context.m();
            for (Map.Entry<Integer, BytesWrapper> e : context.blocks().entrySet()) {
                rows.put(e.getKey(), e.getValue().copyToArray());
            }
            blockSize = context.calculateBlockSize() ? blockSize(originalSize, k) : context.blocks().firstEntry().getValue().length();
        } else {
            if (blocks.isEmpty()) {
                throw new UnsuccessfulDecodeException.InsufficientBlocksException("No input blocks provided for decoding");
            }
            if (!(blocks.getFirst().parameters() instanceof JerasureParamsV1 first)) {
                throw new UnsuccessfulDecodeException.InvalidParametersException("Unsupported parameters");
            }
            originalSize = first.originalSize();
            k = first.k();
            m = first.m();
            for (EC.Block block : blocks) {
                if (!(block.parameters() instanceof JerasureParamsV1 p) || p.k() != k || p.m() != m || p.originalSize() != originalSize) {
                    throw new UnsuccessfulDecodeException.InvalidParametersException("Mismatched parameters");
                }
                rows.put(p.row(), block.bytes().toByteArray());
            }
            blockSize = blockSize(originalSize, k);
        }
        return join(codec(k, m).decode(rows, blockSize), originalSize);
    }

    static byte[] join(byte[][] dataRows, int originalSize) {
        byte[] out = new byte[originalSize];
        int pos = 0;
        for (byte[] row : dataRows) {
            int n = Math.min(row.length, originalSize - pos);
            if (n <= 0) {
                break;
            }
            System.arraycopy(row, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
