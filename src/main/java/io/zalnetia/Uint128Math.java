/*
 * Adds and subtracts 128-bit unsigned numbers stored as 16 little-endian bytes. Each operation
 * reads x and y as low and high 64-bit halves, chains the carry or borrow from the low half into
 * the high half, and writes the result back into x, which is also returned. The final carry or
 * borrow is dropped, so results wrap modulo 2^128.
 */
package io.zalnetia;

public class Uint128Math {
  public static byte[] add(byte[] x, byte[] y) {
    long x0 = (x[0] & 0xffL)
        + ((x[1] & 0xffL) << 8L)
        + ((x[2] & 0xffL) << 16L)
        + ((x[3] & 0xffL) << 24L)
        + ((x[4] & 0xffL) << 32L)
        + ((x[5] & 0xffL) << 40L)
        + ((x[6] & 0xffL) << 48L)
        + ((x[7] & 0xffL) << 56L);
    long x1 = (x[8] & 0xffL)
        + ((x[9] & 0xffL) << 8L)
        + ((x[10] & 0xffL) << 16L)
        + ((x[11] & 0xffL) << 24L)
        + ((x[12] & 0xffL) << 32L)
        + ((x[13] & 0xffL) << 40L)
        + ((x[14] & 0xffL) << 48L)
        + ((x[15] & 0xffL) << 56L);

    long y0 = (y[0] & 0xffL)
        + ((y[1] & 0xffL) << 8L)
        + ((y[2] & 0xffL) << 16L)
        + ((y[3] & 0xffL) << 24L)
        + ((y[4] & 0xffL) << 32L)
        + ((y[5] & 0xffL) << 40L)
        + ((y[6] & 0xffL) << 48L)
        + ((y[7] & 0xffL) << 56L);
    long y1 = (y[8] & 0xffL)
        + ((y[9] & 0xffL) << 8L)
        + ((y[10] & 0xffL) << 16L)
        + ((y[11] & 0xffL) << 24L)
        + ((y[12] & 0xffL) << 32L)
        + ((y[13] & 0xffL) << 40L)
        + ((y[14] & 0xffL) << 48L)
        + ((y[15] & 0xffL) << 56L);

    // The carry out of the high half is dropped: x of sixteen 0xff bytes plus y of 1 gives sixteen
    // zero bytes.
    var sum0And1 = addWithCarry(x0, y0, 0L);
    var sum2And3 = addWithCarry(x1, y1, sum0And1[1]);


    for (int i = 0; i < 8; ++i) {
      x[0 + i] = (byte) (sum0And1[0] & 0xff);
      sum0And1[0] >>>= 8L;
      x[8 + i] = (byte) (sum2And3[0] & 0xff);
      sum2And3[0] >>>= 8L;
    }

    return x;
  }

  public static byte[] subtract(byte[] x, byte[] y) {
    long x0 = (x[0] & 0xffL)
        + ((x[1] & 0xffL) << 8L)
        + ((x[2] & 0xffL) << 16L)
        + ((x[3] & 0xffL) << 24L)
        + ((x[4] & 0xffL) << 32L)
        + ((x[5] & 0xffL) << 40L)
        + ((x[6] & 0xffL) << 48L)
        + ((x[7] & 0xffL) << 56L);
    long x1 = (x[8] & 0xffL)
        + ((x[9] & 0xffL) << 8L)
        + ((x[10] & 0xffL) << 16L)
        + ((x[11] & 0xffL) << 24L)
        + ((x[12] & 0xffL) << 32L)
        + ((x[13] & 0xffL) << 40L)
        + ((x[14] & 0xffL) << 48L)
        + ((x[15] & 0xffL) << 56L);

    long y0 = (y[0] & 0xffL)
        + ((y[1] & 0xffL) << 8L)
        + ((y[2] & 0xffL) << 16L)
        + ((y[3] & 0xffL) << 24L)
        + ((y[4] & 0xffL) << 32L)
        + ((y[5] & 0xffL) << 40L)
        + ((y[6] & 0xffL) << 48L)
        + ((y[7] & 0xffL) << 56L);
    long y1 = (y[8] & 0xffL)
        + ((y[9] & 0xffL) << 8L)
        + ((y[10] & 0xffL) << 16L)
        + ((y[11] & 0xffL) << 24L)
        + ((y[12] & 0xffL) << 32L)
        + ((y[13] & 0xffL) << 40L)
        + ((y[14] & 0xffL) << 48L)
        + ((y[15] & 0xffL) << 56L);

    // The borrow out of the high half is dropped, so 0 minus 1 gives sixteen 0xff bytes.
    var res0And1 = subtractWithBorrow(x0, y0, Integer.toUnsignedLong(0));
    var res2And3 = subtractWithBorrow(x1, y1, res0And1[1]);


    for (int i = 0; i < 8; ++i) {
      x[0 + i] = (byte) (res0And1[0] & 0xff);
      res0And1[0] >>>= 8L;
      x[8 + i] = (byte) (res2And3[0] & 0xff);
      res2And3[0] >>>= 8L;
    }

    return x;
  }

  public static long[] addWithCarry(long x, long y, long carryIn) {
    long sum;
    long yAndCarry = y + carryIn;
    boolean carry = false;
    sum = x + yAndCarry;

    // Adding Long.MIN_VALUE flips the sign bit so the signed comparison acts as an unsigned one. A
    // carry arises when the sum wrapped below x, e.g. x = −1 (all ones) and y = 1 give sum 0, or
    // when y plus the carry-in itself wrapped, e.g. y = −1 with carry-in 1 gives yAndCarry 0,
    // which only the second test catches.
    if (sum + Long.MIN_VALUE < x + Long.MIN_VALUE ||
        yAndCarry + Long.MIN_VALUE < y + Long.MIN_VALUE)
      carry = true;

    return new long[]{sum, carry ? 1 : 0};
  }

  public static long[] subtractWithBorrow(long x, long y, long carryIn) {
    long difference;
    long yAndCarry = y + carryIn;
    boolean carry = false;
    difference = x - yAndCarry;

    // A borrow arises when the difference wrapped above x as unsigned, e.g. 0 − 1 gives all ones,
    // or when y plus the borrow-in wrapped to 0, where the difference equals x and only the second
    // test catches it.
    if (difference + Long.MIN_VALUE > x + Long.MIN_VALUE ||
        yAndCarry + Long.MIN_VALUE < y + Long.MIN_VALUE)
      carry = true;

    return new long[]{difference, carry ? 1 : 0};
  }
}
