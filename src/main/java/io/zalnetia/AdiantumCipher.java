package io.zalnetia;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Adiantum, the length-preserving tweakable cipher that encrypts cache pages in place: the
 * XChaCha stream cipher with the given number of rounds, AES-256 on one 16-byte block and an
 * NH/Poly1305 hash. Output has the input's length. Inputs of at least 16 bytes get the full
 * construction; shorter ones are XORed with a keystream bound to the key and the tweak.
 */
public class AdiantumCipher {
    private static final int NH_KEY_BYTES = 1072;
    private static final int NH_CHUNK = 1024;
    private static final BigInteger P1305 = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));
    private static final BigInteger MOD128 = BigInteger.ONE.shiftLeft(128);
    private static final BigInteger CLAMP = new BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16);

    private final int rounds;
    private final int[] streamKey;
    private final byte[] aesKey;
    private final BigInteger tweakHashKey;
    private final BigInteger messageHashKey;
    private final int[] nhKey;
    private final ThreadLocal<Cipher[]> aes = ThreadLocal.withInitial(() -> new Cipher[2]);

    public AdiantumCipher(byte[] key, int rounds) {
        if (key.length != 32) {
            throw new IllegalArgumentException("Adiantum needs a 32-byte key, got " + key.length);
        }
        this.rounds = rounds;
        this.streamKey = words(key, 0, 8);
        byte[] nonce = new byte[24];
        nonce[0] = 1;
        byte[] derived = new byte[32 + 16 + 16 + NH_KEY_BYTES];
        xchacha(nonce, derived);
        this.aesKey = Arrays.copyOfRange(derived, 0, 32);
        this.tweakHashKey = le(derived, 32, 16).and(CLAMP);
        this.messageHashKey = le(derived, 48, 16).and(CLAMP);
        this.nhKey = words(derived, 64, NH_KEY_BYTES / 4);
    }

    public byte[] encrypt(byte[] data, byte[] tweak) {
        return crypt(data, tweak, true);
    }

    public byte[] decrypt(byte[] data, byte[] tweak) {
        return crypt(data, tweak, false);
    }

    private byte[] crypt(byte[] data, byte[] tweak, boolean encrypt) {
        int bulk = data.length - 16;
        if (bulk < 0) {
            byte[] out = data.clone();
            byte[] nonce = new byte[24];
            System.arraycopy(toLe128(tweakHash(tweak, data.length)), 0, nonce, 0, 16);
            nonce[16] = 2;
            xchacha(nonce, out);
            return out;
        }
        byte[] out = new byte[data.length];
        BigInteger header = tweakHash(tweak, bulk);
        BigInteger right = le(data, bulk, 16);
        byte[] middle;
        if (encrypt) {
            BigInteger pm = right.add(header).add(messageHash(data, bulk)).mod(MOD128);
            middle = aes(toLe128(pm), true);
            streamXor(middle, data, out, bulk);
            BigInteger cr = le(middle, 0, 16).subtract(header).subtract(messageHash(out, bulk)).mod(MOD128);
            System.arraycopy(toLe128(cr), 0, out, bulk, 16);
        } else {
            BigInteger cm = right.add(header).add(messageHash(data, bulk)).mod(MOD128);
            middle = toLe128(cm);
            streamXor(middle, data, out, bulk);
            BigInteger pm = le(aes(middle, false), 0, 16);
            BigInteger pr = pm.subtract(header).subtract(messageHash(out, bulk)).mod(MOD128);
            System.arraycopy(toLe128(pr), 0, out, bulk, 16);
        }
        return out;
    }

    private void streamXor(byte[] middle, byte[] in, byte[] out, int length) {
        byte[] nonce = new byte[24];
        System.arraycopy(middle, 0, nonce, 0, 16);
        nonce[16] = 1;
        System.arraycopy(in, 0, out, 0, length);
        xchacha(nonce, out, length);
    }

    private byte[] aes(byte[] block, boolean encrypt) {
        try {
            Cipher[] ciphers = aes.get();
            int i = encrypt ? 0 : 1;
            if (ciphers[i] == null) {
                ciphers[i] = Cipher.getInstance("AES/ECB/NoPadding");
                ciphers[i].init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            }
            return ciphers[i].doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /**
     * Poly1305 without the final addition over the bulk length in bits and the zero-padded tweak.
     */
    private BigInteger tweakHash(byte[] tweak, int bulkLength) {
        byte[] header = new byte[16];
        long bits = (long) bulkLength * 8;
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (bits >>> (8 * i));
        }
        BigInteger h = poly(BigInteger.ZERO, tweakHashKey, header, 0, 16);
        return poly(h, tweakHashKey, tweak, 0, tweak.length).mod(MOD128);
    }

    /**
     * NH over 1024-byte chunks of the zero-padded message, each 32-byte result fed to Poly1305.
     */
    private BigInteger messageHash(byte[] data, int length) {
        BigInteger h = BigInteger.ZERO;
        byte[] nhOut = new byte[32];
        for (int start = 0; start < length; start += NH_CHUNK) {
            int chunk = Math.min(NH_CHUNK, length - start);
            nh(data, start, chunk, nhOut);
            h = poly(h, messageHashKey, nhOut, 0, 32);
        }
        return h.mod(MOD128);
    }

    private void nh(byte[] data, int offset, int length, byte[] out) {
        long[] sums = new long[4];
        int units = (length + 15) / 16;
        byte[] unit = new byte[16];
        for (int u = 0; u < units; u++) {
            int at = offset + u * 16;
            int n = Math.min(16, offset + length - at);
            Arrays.fill(unit, (byte) 0);
            System.arraycopy(data, at, unit, 0, n);
            int m0 = word(unit, 0);
            int m1 = word(unit, 4);
            int m2 = word(unit, 8);
            int m3 = word(unit, 12);
            int k = u * 4;
            for (int pass = 0; pass < 4; pass++) {
                int kp = k + pass * 4;
                sums[pass] += ((m0 + nhKey[kp]) & 0xFFFFFFFFL) * ((m2 + nhKey[kp + 2]) & 0xFFFFFFFFL);
                sums[pass] += ((m1 + nhKey[kp + 1]) & 0xFFFFFFFFL) * ((m3 + nhKey[kp + 3]) & 0xFFFFFFFFL);
            }
        }
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < 8; i++) {
                out[pass * 8 + i] = (byte) (sums[pass] >>> (8 * i));
            }
        }
    }

    private static BigInteger poly(BigInteger h, BigInteger r, byte[] data, int offset, int length) {
        for (int at = 0; at < length; at += 16) {
            int n = Math.min(16, length - at);
            byte[] block = new byte[17];
            System.arraycopy(data, offset + at, block, 0, n);
            block[16] = 1;
            h = h.add(le(block, 0, 17)).multiply(r).mod(P1305);
        }
        return h;
    }

    private void xchacha(byte[] nonce, byte[] data) {
        xchacha(nonce, data, data.length);
    }

    /**
     * XORs the first length bytes of data with XChaCha: the subkey comes from HChaCha over the
     * first 16 nonce bytes, and ChaCha runs with a 64-bit block counter from 0 and the last 8.
     */
    private void xchacha(byte[] nonce, byte[] data, int length) {
        int[] state = new int[16];
        setup(state, streamKey, nonce);
        permute(state);
        int[] subKey = {state[0], state[1], state[2], state[3], state[12], state[13], state[14], state[15]};
        int[] input = new int[16];
        setup(input, subKey, null);
        input[12] = 0;
        input[13] = 0;
        input[14] = word(nonce, 16);
        input[15] = word(nonce, 20);
        int[] x = new int[16];
        for (int at = 0; at < length; at += 64) {
            System.arraycopy(input, 0, x, 0, 16);
            permute(x);
            int n = Math.min(64, length - at);
            for (int i = 0; i < n; i++) {
                int w = x[i >> 2] + input[i >> 2];
                data[at + i] ^= (byte) (w >>> (8 * (i & 3)));
            }
            if (++input[12] == 0) {
                input[13]++;
            }
        }
    }

    private static void setup(int[] state, int[] key, byte[] nonce) {
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        System.arraycopy(key, 0, state, 4, 8);
        if (nonce != null) {
            for (int i = 0; i < 4; i++) {
                state[12 + i] = word(nonce, 4 * i);
            }
        }
    }

    private void permute(int[] x) {
        for (int i = 0; i < rounds; i += 2) {
            quarter(x, 0, 4, 8, 12);
            quarter(x, 1, 5, 9, 13);
            quarter(x, 2, 6, 10, 14);
            quarter(x, 3, 7, 11, 15);
            quarter(x, 0, 5, 10, 15);
            quarter(x, 1, 6, 11, 12);
            quarter(x, 2, 7, 8, 13);
            quarter(x, 3, 4, 9, 14);
        }
    }

    private static void quarter(int[] x, int a, int b, int c, int d) {
        x[a] += x[b];
        x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
        x[c] += x[d];
        x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
        x[a] += x[b];
        x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
        x[c] += x[d];
        x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
    }

    private static int word(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    private static int[] words(byte[] b, int offset, int count) {
        int[] w = new int[count];
        for (int i = 0; i < count; i++) {
            w[i] = word(b, offset + 4 * i);
        }
        return w;
    }

    private static BigInteger le(byte[] b, int offset, int length) {
        byte[] be = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            be[length - i] = b[offset + i];
        }
        return new BigInteger(be);
    }

    private static byte[] toLe128(BigInteger v) {
        byte[] out = new byte[16];
        byte[] be = v.toByteArray();
        for (int i = 0; i < 16 && i < be.length; i++) {
            out[i] = be[be.length - 1 - i];
        }
        return out;
    }
}
