/*
 * Computes a 16-byte one-time authentication tag of a message under a 32-byte key. The first 16
 * key bytes become a multiplier held as five 26-bit limbs and the last 16 become a pad added at
 * the end. update buffers input in 16-byte blocks, and processBlock folds each block into a
 * five-limb accumulator by adding it and multiplying by the key modulo 2^130 − 5, which is why
 * carries out of the top limb come back multiplied by 5. finish processes the last block, fully
 * reduces, adds the pad modulo 2^128 and writes the tag, consuming the accumulator, so each
 * instance serves one message.
 */
package io.zalnetia;

public class OneTimeAuthenticator {
  public static final int BLOCK_SIZE = 16;
  public static final int KEY_SIZE = 32;

  public static byte[] authenticate(byte[] key, byte[] message) {
    var authenticator = new OneTimeAuthenticator(key);
    authenticator.update(message);
    return authenticator.finish();
  }

  private int rKey0;
  private int rKey1;
  private int rKey2;
  private int rKey3;
  private int rKey4;
  private int rKey1x5;
  private int rKey2x5;
  private int rKey3x5;
  private int rKey4x5;
  private int pad0;
  private int pad1;
  private int pad2;
  private int pad3;
  private byte[] buffer = new byte[BLOCK_SIZE];
  private int bufferPos = 0;
  private int acc0;
  private int acc1;
  private int acc2;
  private int acc3;
  private int acc4;

  public OneTimeAuthenticator(byte[] key) {
    // Each limb reads four overlapping little-endian bytes, shifts off the bits already taken by
    // the previous limb (0, 2, 4, 6 then 8 bits) and keeps at most 26 bits under fixed masks.
    rKey0 = ((key[0] & 255) + ((key[1] & 255) << 8) + ((key[2] & 255) << 16) + ((key[3] & 255) << 24)) & 67108863;
    rKey1 = ((key[3] & 255) + ((key[4] & 255) << 8) + ((key[5] & 255) << 16) + ((key[6] & 255) << 24)) >>> 2 & 67108611;
    rKey2 = ((key[6] & 255) + ((key[7] & 255) << 8) + ((key[8] & 255) << 16) + ((key[9] & 255) << 24)) >>> 4 & 67092735;
    rKey3 = ((key[9] & 255) + ((key[10] & 255) << 8) + ((key[11] & 255) << 16) + ((key[12] & 255) << 24)) >>> 6 & 66076671;
    rKey4 = ((key[12] & 255) + ((key[13] & 255) << 8) + ((key[14] & 255) << 16) + ((key[15] & 255) << 24)) >>> 8 & 1048575;

    // The pad is read as four plain little-endian 32-bit words, unmasked, since it is only added
    // once in finish.
    pad0 = (key[16] & 255) + ((key[17] & 255) << 8) + ((key[18] & 255) << 16) + ((key[19] & 255) << 24);
    pad1 = (key[20] & 255) + ((key[21] & 255) << 8) + ((key[22] & 255) << 16) + ((key[23] & 255) << 24);
    pad2 = (key[24] & 255) + ((key[25] & 255) << 8) + ((key[26] & 255) << 16) + ((key[27] & 255) << 24);
    pad3 = (key[28] & 255) + ((key[29] & 255) << 8) + ((key[30] & 255) << 16) + ((key[31] & 255) << 24);

    // Precomputed because a product whose limb position reaches 5 or more wraps past 2^130 and,
    // modulo 2^130 − 5, re-enters at the low positions multiplied by 5.
    rKey1x5 = rKey1 * 5;
    rKey2x5 = rKey2 * 5;
    rKey3x5 = rKey3 * 5;
    rKey4x5 = rKey4 * 5;
  }

  public int update(byte[] message) {
    var bytesProcessed = 0;
    var messageLength = message.length;
    while (messageLength > bytesProcessed) {
      // A full buffer is processed only when more bytes arrive, so the last block always stays
      // buffered for finish, which must know whether it is full or partial; an empty message skips
      // the loop entirely.
      if (bufferPos == BLOCK_SIZE) {
        processBlock();
        bufferPos = 0;
      }

      // Copies as much as fits: with 10 bytes buffered and 20 incoming, 6 complete the block, the
      // next pass processes it, and the remaining 14 are copied after that.
      var count = Math.min(messageLength - bytesProcessed, BLOCK_SIZE - bufferPos);

      System.arraycopy(message, bytesProcessed, buffer, bufferPos, count);
      bytesProcessed += count;
      bufferPos += count;
    }

    return message.length;
  }

  public byte[] finish() {
    // bufferPos is 0 here only when no bytes were ever given, in which case the tag is just the
    // pad.
    if (bufferPos > 0)
      processBlock();

    // Carries each limb into the next and folds the top carry back times 5, then passes once more
    // from acc0 to acc1 to absorb that fold.
    acc1 += acc0 >>> 26;
    acc0 &= 67108863;
    acc2 += acc1 >>> 26;
    acc1 &= 67108863;
    acc3 += acc2 >>> 26;
    acc2 &= 67108863;
    acc4 += acc3 >>> 26;
    acc3 &= 67108863;
    acc0 += 5 * (acc4 >>> 26);
    acc4 &= 67108863;
    acc1 += acc0 >>> 26;
    acc0 &= 67108863;

    // Computes acc + 5 − 2^130, i.e. acc − (2^130 − 5), whose top limb goes negative when acc is
    // below the modulus; if acc equals 2^130 − 5 exactly, tmp4 comes to 0, the mask selects the
    // tmp limbs and the result is 0.
    var tmp0 = acc0 + 5;
    var tmp1 = acc1 + (tmp0 >>> 26);
    var tmp2 = acc2 + (tmp1 >>> 26);
    var tmp3 = acc3 + (tmp2 >>> 26);
    var tmp4 = acc4 + (tmp3 >>> 26) - (1 << 26);

    tmp0 &= 67108863;
    tmp1 &= 67108863;
    tmp2 &= 67108863;
    tmp3 &= 67108863;

    // All ones when the reduced value is not negative, otherwise zero
    var mask = (tmp4 >>> 31) - 1;

    acc0 = (acc0 & ~mask) | (mask & tmp0);
    acc1 = (acc1 & ~mask) | (mask & tmp1);
    acc2 = (acc2 & ~mask) | (mask & tmp2);
    acc3 = (acc3 & ~mask) | (mask & tmp3);
    acc4 = (acc4 & ~mask) | (mask & tmp4);

    // Repacks the five 26-bit limbs into four 32-bit words; bits above 128 are dropped because the
    // tag is taken modulo 2^128.
    acc0 |= (acc1 << 26);
    acc1 = (acc1 >>> 6) | (acc2 << 20);
    acc2 = (acc2 >>> 12) | (acc3 << 14);
    acc3 = (acc3 >>> 18) | (acc4 << 8);

    // Adds the pad word by word in 64-bit arithmetic so each carry passes to the next word; the
    // carry out of acc3 is discarded.
    long v0 = (acc0 & 0xFFFFFFFFL) + (pad0 & 0xFFFFFFFFL);
    acc0 = (int) v0;

    long v1 = (acc1 & 0xFFFFFFFFL) + (pad1 & 0xFFFFFFFFL) + (v0 >>> 32);
    acc1 = (int) (v1);

    long v2 = (acc2 & 0xFFFFFFFFL) + (pad2 & 0xFFFFFFFFL) + (v1 >>> 32);
    acc2 = (int) (v2);

    acc3 = (int) ((acc3 & 0xFFFFFFFFL) + (pad3 & 0xFFFFFFFFL) + (v2 >>> 32));

    var buffer = new byte[16];

    // Writes the four words little-endian, one byte of each word per pass.
    for (int i = 0; i < 4; i++) {
      buffer[0 + i] = (byte) (acc0 & 0xff);
      acc0 >>>= 8;
      buffer[4 + i] = (byte) (acc1 & 0xff);
      acc1 >>>= 8;
      buffer[8 + i] = (byte) (acc2 & 0xff);
      acc2 >>>= 8;
      buffer[12 + i] = (byte) (acc3 & 0xff);
      acc3 >>>= 8;
    }

    return buffer;
  }

  private void processBlock() {
    // Pad the buffer if necessary
    if (bufferPos < BLOCK_SIZE) {
      // A partial final block gets a 1 byte right after its data and zeros after that, which marks
      // where the data ends.
      buffer[bufferPos] = 1;
      for (int i = bufferPos + 1; i < BLOCK_SIZE; i++) {
        buffer[i] = 0;
      }
    }
    // The block is split into five 26-bit limbs the same way as the key and added into the
    // accumulator.
    acc0 += (((buffer[0] & 255) + ((buffer[1] & 255) << 8) + ((buffer[2] & 255) << 16) + ((buffer[3] & 255) << 24))) & 0x3ffffff;
    acc1 += ((((buffer[3] & 255) + ((buffer[4] & 255) << 8) + ((buffer[5] & 255) << 16) + ((buffer[6] & 255) << 24))) >>> 2) & 0x3ffffff;
    acc2 += ((((buffer[6] & 255) + ((buffer[7] & 255) << 8) + ((buffer[8] & 255) << 16) + ((buffer[9] & 255) << 24))) >>> 4) & 0x3ffffff;
    acc3 += ((((buffer[9] & 255) + ((buffer[10] & 255) << 8) + ((buffer[11] & 255) << 16) + ((buffer[12] & 255) << 24))) >>> 6) & 0x3ffffff;
    acc4 += ((((buffer[12] & 255) + ((buffer[13] & 255) << 8) + ((buffer[14] & 255) << 16) + ((buffer[15] & 255) << 24))) >>> 8);
    // Only a full block gets the extra bit 1 << 24 in the top limb, the bit just above its 128
    // data bits.
    if (bufferPos == BLOCK_SIZE) {
      acc4 += 1 << 24;
    }

    // Schoolbook product of accumulator and key limbs in 64-bit arithmetic with accumulator limbs
    // read as unsigned; each column carries its bits above 26 into the next, and wrapped terms use
    // the times-5 key limbs.
    var tmp0 = (acc0 & 0xFFFFFFFFL) * rKey0 + (acc1 & 0xFFFFFFFFL) * rKey4x5 + (acc2 & 0xFFFFFFFFL) * rKey3x5 + (acc3 & 0xFFFFFFFFL) * rKey2x5 + (acc4 & 0xFFFFFFFFL) * rKey1x5;
    var tmp1 = (tmp0 >>> 26) + (acc0 & 0xFFFFFFFFL) * rKey1 + (acc1 & 0xFFFFFFFFL) * rKey0 + (acc2 & 0xFFFFFFFFL) * rKey4x5 + (acc3 & 0xFFFFFFFFL) * rKey3x5 + (acc4 & 0xFFFFFFFFL) * rKey2x5;
    var tmp2 = (tmp1 >>> 26) + (acc0 & 0xFFFFFFFFL) * rKey2 + (acc1 & 0xFFFFFFFFL) * rKey1 + (acc2 & 0xFFFFFFFFL) * rKey0 + (acc3 & 0xFFFFFFFFL) * rKey4x5 + (acc4 & 0xFFFFFFFFL) * rKey3x5;
    var tmp3 = (tmp2 >>> 26) + (acc0 & 0xFFFFFFFFL) * rKey3 + (acc1 & 0xFFFFFFFFL) * rKey2 + (acc2 & 0xFFFFFFFFL) * rKey1 + (acc3 & 0xFFFFFFFFL) * rKey0 + (acc4 & 0xFFFFFFFFL) * rKey4x5;
    var tmp4 = (tmp3 >>> 26) + (acc0 & 0xFFFFFFFFL) * rKey4 + (acc1 & 0xFFFFFFFFL) * rKey3 + (acc2 & 0xFFFFFFFFL) * rKey2 + (acc3 & 0xFFFFFFFFL) * rKey1 + (acc4 & 0xFFFFFFFFL) * rKey0;

    acc0 = (int) tmp0 & 0x3ffffff;
    acc1 = (int) tmp1 & 0x3ffffff;
    acc2 = (int) tmp2 & 0x3ffffff;
    acc3 = (int) tmp3 & 0x3ffffff;
    acc4 = (int) tmp4 & 0x3ffffff;

    // The carry out of tmp4 lies at 2^130 and above, so it folds back into acc0 times 5; one
    // further carry keeps acc0 within 26 bits.
    acc0 += 5 * ((int) (tmp4 >>> 26));
    acc1 += acc0 >>> 26;
    acc0 &= 0x3ffffff;
  }
}
