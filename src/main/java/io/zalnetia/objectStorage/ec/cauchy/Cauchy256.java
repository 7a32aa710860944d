package io.zalnetia.objectStorage.ec.cauchy;

import io.zalnetia.objectStorage.ec.EC;
import io.zalnetia.objectStorage.ec.UnsuccessfulDecodeException;
import io.zalnetia.objectStorage.ec.UnsuccessfulEncodeException;
import io.zalnetia.objectStorage.ec.util.PooledBytes;
import io.zalnetia.objectStorage.ec.util.PooledBytesAllocator;
import io.zalnetia.objectStorage.ec.util.ReedSolomon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Cauchy Reed-Solomon erasure code over GF256: data rows are kept, recovery row r has the
 * coefficients 1 / (x_r + y_j) with x_r = k + r and y_j = j. Each block's parameters carry its
 * row.
 */
public final class Cauchy256 {

    /**
     * Parameters of a block: the encoded data's size, k, m and the block's row.
     */
    public record Parameters(int originalSize, int k, int m, int row) implements EC.BlockParameters {

        public static Parameters readFrom(ObjectInput in) throws IOException {
            return new Parameters(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public EC.Configuration configuration() {
            return new EC.Configuration(k, m);
        }

        @Override
        public EC.Version version() {
            return EC.Version.CAUCHY;
        }

        @Override
        public boolean hasConfiguration(int k, int m) {
            return this.k == k && this.m == m;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(originalSize);
            out.writeInt(k);
            out.writeInt(m);
            out.writeInt(row);
        }
    }

    static final ReedSolomon.Field FIELD = new ReedSolomon.Field() {
        @Override
        public byte multiply(byte x, byte y) {
            return GF256.multiply(x, y);
        }

        @Override
        public byte inverse(byte x) {
            return GF256.inverse(x);
        }
    };

    private Cauchy256() {
    }

    static ReedSolomon codec(int k, int m) {
        byte[][] coding = new byte[m][k];
        for (int r = 0; r < m; r++) {
            for (int j = 0; j < k; j++) {
                coding[r][j] = GF256.inverse(GF256.xor((byte) (k + r), (byte) j));
            }
        }
        return new ReedSolomon(FIELD, k, coding);
    }

    static int blockSize(int originalSize, int k) {
        return (originalSize + k - 1) / k;
    }

    public static EC.EncodingResult encode(byte[] input, EC.Configuration configuration, PooledBytesAllocator allocator) {
        Objects.requireNonNull(input);
        final int k = configuration.k();
        final int m = configuration.m();
        if (k < 1 || m < 0 || k + m > 256) {
            throw new UnsuccessfulEncodeException.InvalidParametersException("Invalid k=%d, m=%d".formatted(k, m));
        }
        final int blockSize = blockSize(input.length, k);
        final PooledBytes recovery = allocator.allocate(m * blockSize);
        codec(k, m).encode(input, blockSize, recovery.array(), recovery.offset());
        List<EC.Block> blocks = new ArrayList<>(k + m);
        for (int i = 0; i < k; i++) {
            blocks.add(new EC.Block(new Parameters(input.length, k, m, i), EC.ZeroPaddedBytes.of(input, i * blockSize, blockSize)));
        }
        for (int i = 0; i < m; i++) {
            blocks.add(new EC.Block(new Parameters(input.length, k, m, k + i),
                    EC.PooledBytesAdaptor.of(recovery, recovery.offset() + i * blockSize, blockSize)));
        }
        return new EC.EncodingResult(blocks).onClose(recovery::close);
    }

    public static byte[] decode(EC.Block[] blocks) throws UnsuccessfulDecodeException {
        return decode(List.of(blocks));
    }

    public static byte[] decode(List<EC.Block> blocks) throws UnsuccessfulDecodeException {
        if (blocks.isEmpty()) {
            throw new UnsuccessfulDecodeException.InsufficientBlocksException("No input blocks provided for decoding");
        }
        if (!(blocks.getFirst().parameters() instanceof Parameters first)) {
            throw new UnsuccessfulDecodeException.InvalidParametersException("Unsupported parameters");
        }
        Map<Integer, byte[]> rows = new HashMap<>();
        for (EC.Block block : blocks) {
            if (!(block.parameters() instanceof Parameters p) || p.k() != first.k() || p.m() != first.m() || p.originalSize() != first.originalSize()) {
                throw new UnsuccessfulDecodeException.InvalidParametersException("Mismatched parameters");
            }
            rows.put(p.row(), block.bytes().toByteArray());
        }
        byte[][] data = codec(first.k(), first.m()).decode(rows, blockSize(first.originalSize(), first.k()));
        byte[] out = new byte[first.originalSize()];
        int pos = 0;
        for (byte[] row : data) {
            int n = Math.min(row.length, out.length - pos);
            if (n <= 0) {
                break;
            }
            System.arraycopy(row, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
