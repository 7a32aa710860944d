package io.zalnetia;

public class ChaCha20Stream {
    private byte[] key; // 32 byte secret key
    private int rounds; // number of rounds (even)

    public ChaCha20Stream(byte[] key, int rounds) {
        this.key = key;
        this.rounds = rounds;
    }

    public void process(byte[] data) throws Exception {
        transform(data, null);
    }

    public byte[] transform(byte[] data, byte[] nonce) {
        // 1) init state and create subkey
        byte[] subkey = new byte[32];
        System.arraycopy(key, 0, subkey, 0, subkey.length);
        // 16 byte nonce for the subkey derivation, 8 byte nonce for the stream block
        byte[] hNonce = new byte[16];
        byte[] subNonce = new byte[8];
        /* without a nonce, the subkey nonce is set to 1; with one, its first 16 bytes are used and the stream nonce is set to 1 */
        if (nonce == null) {
            hNonce[0] = 1;
        } else {
            System.arraycopy(nonce, 0, hNonce, 0, hNonce.length);
            subNonce[0] = 1;
        }

        // 2) create new subkey
        ChaCha20Core.hChaCha20(subkey, hNonce, subkey, rounds);
        byte[] k = new byte[64];
        byte[] c = new byte[64];

        // 3) create block = constant + subkey + counter + 64 bit nonce
        // constant
        for(int i = 0; i < 4; i++){
            c[0+i] = (byte)((ChaCha20Core.SIGMA[0] >>> (i*8)) & 0xff);
            c[4+i] = (byte)((ChaCha20Core.SIGMA[1] >>> (i*8)) & 0xff);
            c[8+i] = (byte)((ChaCha20Core.SIGMA[2] >>> (i*8)) & 0xff);
            c[12+i] = (byte)((ChaCha20Core.SIGMA[3] >>> (i*8)) & 0xff);
        }

        System.arraycopy(subkey, 0, c, 16, subkey.length);
        System.arraycopy(subNonce, 0, c, 56, subNonce.length);
        ChaCha20Core.xorKeyStream(data, data, k, c, rounds);
        return data;
    }
}
