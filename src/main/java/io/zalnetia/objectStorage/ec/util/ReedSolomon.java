package io.zalnetia.objectStorage.ec.util;

import io.zalnetia.objectStorage.ec.UnsuccessfulDecodeException;

import java.util.Map;

/**
 * Systematic Reed-Solomon code over a field of 256 elements: k data rows are kept as they are and
 * m recovery rows are the products of the coding matrix with them. Any k distinct rows give the
 * data back. Addition in the field is XOR.
 */
public final class ReedSolomon {

    /**
     * Multiplication and inversion of the field the code works in.
     */
    public interface Field {
        byte multiply(byte x, byte y);

        byte inverse(byte x);
    }

    private final Field field;
    private final int k;
    private final byte[][] coding;

    /**
     * coding holds m rows of k coefficients; it must make every k of the k + m rows independent.
     */
    public ReedSolomon(Field field, int k, byte[][] coding) {
        this.field = field;
        this.k = k;
        this.coding = coding;
    }

    private byte[] productTable(byte coefficient) {
        byte[] table = new byte[256];
        for (int x = 0; x < 256; x++) {
            table[x] = field.multiply(coefficient, (byte) x);
        }
        return table;
    }

    /**
     * Writes the m recovery rows of blockSize bytes back to back into out from outOffset. Data row
     * i is data[i * blockSize ..], zero-padded past the end of data.
     */
    public void encode(byte[] data, int blockSize, byte[] out, int outOffset) {
        for (int r = 0; r < coding.length; r++) {
            int base = outOffset + r * blockSize;
            java.util.Arrays.fill(out, base, base + blockSize, (byte) 0);
            for (int j = 0; j < k; j++) {
                byte[] table = productTable(coding[r][j]);
                int from = j * blockSize;
                int n = Math.max(0, Math.min(blockSize, data.length - from));
                for (int p = 0; p < n; p++) {
                    out[base + p] ^= table[data[from + p] & 0xff];
                }
            }
        }
    }

    /**
     * The k data rows rebuilt from any k of the given rows (row index to bytes, each blockSize
     * long; data rows are preferred).
     */
    public byte[][] decode(Map<Integer, byte[]> rows, int blockSize) throws UnsuccessfulDecodeException {
        int[] chosen = new int[k];
        int count = 0;
        for (int r : rows.keySet().stream().sorted().toList()) {
            if (count < k && r >= 0 && r < k + coding.length) {
                chosen[count++] = r;
            }
        }
        if (count < k) {
            throw new UnsuccessfulDecodeException.InsufficientBlocksException("Need %d blocks, got %d".formatted(k, count));
        }
        byte[][] matrix = new byte[k][];
        for (int i = 0; i < k; i++) {
            int r = chosen[i];
            if (r < k) {
                matrix[i] = new byte[k];
                matrix[i][r] = 1;
            } else {
                matrix[i] = coding[r - k].clone();
            }
            if (rows.get(r).length < blockSize) {
                throw new UnsuccessfulDecodeException.InvalidParametersException("Block %d is shorter than %d bytes".formatted(r, blockSize));
            }
        }
        byte[][] inverse = invert(matrix);
        byte[][] result = new byte[k][blockSize];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                if (inverse[i][j] == 0) {
                    continue;
                }
                byte[] table = productTable(inverse[i][j]);
                byte[] src = rows.get(chosen[j]);
                for (int p = 0; p < blockSize; p++) {
                    result[i][p] ^= table[src[p] & 0xff];
                }
            }
        }
        return result;
    }

    /**
     * Gauss-Jordan inversion of a square matrix over the field.
     */
    public byte[][] invert(byte[][] matrix) throws UnsuccessfulDecodeException {
        int n = matrix.length;
        byte[][] a = new byte[n][];
        byte[][] inv = new byte[n][n];
        for (int i = 0; i < n; i++) {
            a[i] = matrix[i].clone();
            inv[i][i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            while (pivot < n && a[pivot][col] == 0) {
                pivot++;
            }
            if (pivot == n) {
                throw new UnsuccessfulDecodeException.MatrixOperationException("Singular decoding matrix");
            }
            byte[] t = a[col]; a[col] = a[pivot]; a[pivot] = t;
            t = inv[col]; inv[col] = inv[pivot]; inv[pivot] = t;
            byte scale = field.inverse(a[col][col]);
            for (int j = 0; j < n; j++) {
                a[col][j] = field.multiply(a[col][j], scale);
                inv[col][j] = field.multiply(inv[col][j], scale);
            }
            for (int row = 0; row < n; row++) {
                byte factor = a[row][col];
                if (row == col || factor == 0) {
                    continue;
                }
                for (int j = 0; j < n; j++) {
                    a[row][j] ^= field.multiply(factor, a[col][j]);
                    inv[row][j] ^= field.multiply(factor, inv[col][j]);
                }
            }
        }
        return inv;
    }
}
