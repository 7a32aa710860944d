/*
 * Implements the ChaCha20 permutation and its uses. chachaRounds mixes a 16-word state, and
 * keystreamBlock turns a 64-byte state block into 64 keystream bytes and bumps its counter.
 * xorKeyStream XORs input with successive blocks, and hChaCha20 derives a 32-byte subkey from a
 * key and a 16-byte nonce. The state block passed in as c or nonce is mutated on every block, so
 * its counter carries the stream position from one call to the next.
 */
package io.zalnetia;

/**
 * Core ChaCha20 algorithm implementation
 */
public class ChaCha20Core {

    /* NaCl-compatible constants */
    public final static int[] SIGMA = { 0x61707865, 0x3320646e, 0x79622d32, 0x6b206574 };

    /**
     * XORs in with keystream into out one block at a time. out may be the same array as in, since
     * each byte is read before it is written at the same index. k is scratch space for one
     * keystream block, and c is the 64-byte state block whose counter advances with every block,
     * including a final partial one.
     */
    public static int xorKeyStream(byte[] out, byte[] in, byte[] k, byte[] c, int rounds) {
        int processed = 0;

        while (in.length >= processed + 64) {
            keystreamBlock(k, c, rounds);
            // xor
            for (int i = 0; i < k.length; i++) {
                out[processed + i] = (byte) (in[processed + i] ^ k[i]);
            }
            processed += 64;
        }

        // A tail shorter than 64 bytes uses only part of one block. For example, 100 input bytes
        // leave 36, which take the first 36 keystream bytes; the rest of that block is dropped,
        // but the counter has still moved on.
        int remainingSize = in.length - processed;
        if (remainingSize > 0) {
            keystreamBlock(k, c, rounds);
            for (int i = 0; i < remainingSize; i++) {
                out[processed + i] = (byte) (in[processed + i] ^ k[i]);
            }
        }

        // Always returns 0; the result is written to out.
        return 0;
    }

    /**
     * Produces 64 bytes of keystream from the 64-byte state block and
     * advances the block counter (words 12 and 13) of that block in place.
     */
    public static void keystreamBlock(byte[] output, byte[] nonce, int rounds) {
        int[] old_state = new int[16];
        int[] state  = new int[16];

        // load the state block as little-endian words
        for (int i=0;i<16;i++) {
            // Each word is built from four bytes taken little-endian, so nonce must hold at least
            // 64 bytes.
            old_state[i] = state[i] = (nonce[i*4+0] & 0xff)
                    + ((nonce[i*4+1] & 0xff) << 8)
                    + ((nonce[i*4+2] & 0xff) << 16)
                    + ((nonce[i*4+3] & 0xff) << 24);
        }

        chachaRounds(state, rounds);

        // add the initial state back in before moving to keystream
        for (int i=0;i<16;i++){
            // The feed-forward must add the counter value from before the increment, which is why
            // the increment comes after this loop.
            state[i] += old_state[i];
        }

        // increment the block counter
        old_state[12] ++;
        // write the low 32-bit word of the counter
        for(int i = 0; i < 4; i++){
            // Bytes 48 to 51 of the block hold word 12; writing them back is what makes the next
            // call produce the next block.
            nonce[48+i] = (byte)((old_state[12] >>> (i*8)) & 0xff);
        }
        // Word 12 wraps to zero only after 0xFFFFFFFF, so a counter of 0xFFFFFFFF becomes 0 there
        // and word 13 rises by one, giving a 64-bit counter.
        if (old_state[12] == 0){
            old_state[13] ++;
            // carry into the high 32-bit word of the counter
            for(int i = 0; i < 4; i++){
                nonce[52+i] = (byte)((old_state[13] >>> (i*8)) & 0xff);
            }
        }
        // Each word is written little-endian, and the 16 words give the 64 keystream bytes, so
        // output must hold at least 64 bytes.
        for (int i = 0; i < state.length; i++) {
            // serialize the state to bytes
            for (int j = 0; j < 4; j++)
                output[(i * 4) + j] = (byte) ((state[i] >>> (j * 8)) & 0xff);
        }
    }

    /**
     * Builds a state from the four SIGMA constants, the 32-byte key k and the 16-byte n. It runs
     * the rounds with no feed-forward and emits words 0 to 3 and 12 to 15 as the 32-byte out. out
     * may be the same array as k, because all of k is read into state before any output byte is
     * written.
     */
    public static void hChaCha20(byte[] out, byte[] n, byte[] k, int rounds) {
        int[] state = new int[16];
        state[0] = SIGMA[0];
        state[1] = SIGMA[1];
        state[2] = SIGMA[2];
        state[3] = SIGMA[3];
        state[4] = (k[0] & 0xff) + ((k[1] & 0xff) << 8) + ((k[2] & 0xff) << 16) + ((k[3] & 0xff) << 24);
        state[5] = (k[4] & 0xff) + ((k[5] & 0xff) << 8) + ((k[6] & 0xff) << 16) + ((k[7] & 0xff) << 24);
        state[6] = (k[8] & 0xff) + ((k[9] & 0xff) << 8) + ((k[10] & 0xff) << 16) + ((k[11] & 0xff) << 24);
        state[7] = (k[12] & 0xff) + ((k[13] & 0xff) << 8) + ((k[14] & 0xff) << 16) + ((k[15] & 0xff) << 24);
        state[8] = (k[16] & 0xff) + ((k[17] & 0xff) << 8) + ((k[18] & 0xff) << 16) + ((k[19] & 0xff) << 24);
        state[9] = (k[20] & 0xff) + ((k[21] & 0xff) << 8) + ((k[22] & 0xff) << 16) + ((k[23] & 0xff) << 24);
        state[10] = (k[24] & 0xff) + ((k[25] & 0xff) << 8) + ((k[26] & 0xff) << 16) + ((k[27] & 0xff) << 24);
        state[11] = (k[28] & 0xff) + ((k[29] & 0xff) << 8) + ((k[30] & 0xff) << 16) + ((k[31] & 0xff) << 24);
        state[12] = (n[0] & 0xff) + ((n[1] & 0xff) << 8) + ((n[2] & 0xff) << 16) + ((n[3] & 0xff) << 24);
        state[13] = (n[4] & 0xff) + ((n[5] & 0xff) << 8) + ((n[6] & 0xff) << 16) + ((n[7] & 0xff) << 24);
        state[14] = (n[8] & 0xff) + ((n[9] & 0xff) << 8) + ((n[10] & 0xff) << 16) + ((n[11] & 0xff) << 24);
        state[15] = (n[12] & 0xff) + ((n[13] & 0xff) << 8) + ((n[14] & 0xff) << 16) + ((n[15] & 0xff) << 24);

        chachaRounds(state, rounds);

        // Each pass takes the low byte of every chosen word and shifts that word right by 8, so
        // four passes write each word little-endian into its 4-byte slot.
        for (int i = 0; i < 4; i++) {
            out[0 + i] = (byte) (state[0] & 0xff);
            state[0] >>>= 8;
            out[4 + i] = (byte) (state[1] & 0xff);
            state[1] >>>= 8;
            out[8 + i] = (byte) (state[2] & 0xff);
            state[2] >>>= 8;
            out[12 + i] = (byte) (state[3] & 0xff);
            state[3] >>>= 8;
            out[16 + i] = (byte) (state[12] & 0xff);
            state[12] >>>= 8;
            out[20 + i] = (byte) (state[13] & 0xff);
            state[13] >>>= 8;
            out[24 + i] = (byte) (state[14] & 0xff);
            state[14] >>>= 8;
            out[28 + i] = (byte) (state[15] & 0xff);
            state[15] >>>= 8;
        }
    }

    /* permute state with specified number of chacha rounds */
    public static void chachaRounds(int[] state, int rounds) {
        // Each pass does two rounds: quarter-rounds on the four columns, then on the four
        // diagonals. Because of the step of 2, rounds=20 gives 10 passes, and an odd count such as
        // 7 runs 4 passes, which is 8 rounds.
        for (int i = 0; i < rounds; i += 2) {
            // Quarter-round on column 0,4,8,12 with rotations of 16, 12, 8 and 7 bits; the next
            // three blocks repeat it for columns 1, 2 and 3.
            state[0] += state[4];
            state[12] ^= state[0];
            state[12] = state[12] << 16 | state[12] >>> 16;
            state[8] += state[12];
            state[4] ^= state[8];
            state[4] = state[4] << 12 | state[4] >>> 20;
            state[0] += state[4];
            state[12] ^= state[0];
            state[12] = state[12] << 8 | state[12] >>> 24;
            state[8] += state[12];
            state[4] ^= state[8];
            state[4] = state[4] << 7 | state[4] >>> 25;
            state[1] += state[5];
            state[13] ^= state[1];
            state[13] = state[13] << 16 | state[13] >>> 16;
            state[9] += state[13];
            state[5] ^= state[9];
            state[5] = state[5] << 12 | state[5] >>> 20;
            state[1] += state[5];
            state[13] ^= state[1];
            state[13] = state[13] << 8 | state[13] >>> 24;
            state[9] += state[13];
            state[5] ^= state[9];
            state[5] = state[5] << 7 | state[5] >>> 25;

            state[2] += state[6];
            state[14] ^= state[2];
            state[14] = state[14] << 16 | state[14] >>> 16;
            state[10] += state[14];
            state[6] ^= state[10];
            state[6] = state[6] << 12 | state[6] >>> 20;
            state[2] += state[6];
            state[14] ^= state[2];
            state[14] = state[14] << 8 | state[14] >>> 24;
            state[10] += state[14];
            state[6] ^= state[10];
            state[6] = state[6] << 7 | state[6] >>> 25;
            state[3] += state[7];
            state[15] ^= state[3];
            state[15] = state[15] << 16 | state[15] >>> 16;
            state[11] += state[15];
            state[7] ^= state[11];
            state[7] = state[7] << 12 | state[7] >>> 20;
            state[3] += state[7];
            state[15] ^= state[3];
            state[15] = state[15] << 8 | state[15] >>> 24;
            state[11] += state[15];
            state[7] ^= state[11];
            state[7] = state[7] << 7 | state[7] >>> 25;
            // Diagonal round: quarter-rounds on (0,5,10,15), (1,6,11,12), (2,7,8,13) and
            // (3,4,9,14), with the same rotations.
            state[0] += state[5];
            state[15] ^= state[0];
            state[15] = state[15] << 16 | state[15] >>> 16;
            state[10] += state[15];
            state[5] ^= state[10];
            state[5] = state[5] << 12 | state[5] >>> 20;
            state[0] += state[5];
            state[15] ^= state[0];
            state[15] = state[15] << 8 | state[15] >>> 24;
            state[10] += state[15];
            state[5] ^= state[10];
            state[5] = state[5] << 7 | state[5] >>> 25;
            state[1] += state[6];
            state[12] ^= state[1];
            state[12] = state[12] << 16 | state[12] >>> 16;
            state[11] += state[12];
            state[6] ^= state[11];
            state[6] = state[6] << 12 | state[6] >>> 20;
            state[1] += state[6];
            state[12] ^= state[1];
            state[12] = state[12] << 8 | state[12] >>> 24;
            state[11] += state[12];
            state[6] ^= state[11];
            state[6] = state[6] << 7 | state[6] >>> 25;
            state[2] += state[7];
            state[13] ^= state[2];
            state[13] = state[13] << 16 | state[13] >>> 16;
            state[8] += state[13];
            state[7] ^= state[8];
            state[7] = state[7] << 12 | state[7] >>> 20;
            state[2] += state[7];
            state[13] ^= state[2];
            state[13] = state[13] << 8 | state[13] >>> 24;
            state[8] += state[13];
            state[7] ^= state[8];
            state[7] = state[7] << 7 | state[7] >>> 25;
            state[3] += state[4];
            state[14] ^= state[3];
            state[14] = state[14] << 16 | state[14] >>> 16;
            state[9] += state[14];
            state[4] ^= state[9];
            state[4] = state[4] << 12 | state[4] >>> 20;
            state[3] += state[4];
            state[14] ^= state[3];
            state[14] = state[14] << 8 | state[14] >>> 24;
            state[9] += state[14];
            state[4] ^= state[9];
            state[4] = state[4] << 7 | state[4] >>> 25;
        }
    }
}
