/*
 * Builds byte lookup tables for a 256-element field once at class load: powers of 2 reduced by a
 * polynomial, their logarithms, then full 256 by 256 product and quotient tables, then inverses.
 * The static block order matters, because the mul and div tables read exp and log, and the
 * inverses read div. Lookups mask with 0xff so that negative Java bytes index 128..255.
 */
package io.zalnetia.objectStorage.ec.cauchy;

public final class GF256 {
    private static final int GF256_GEN_POLY_COUNT = 16;
    private static final int[] GF256_GEN_POLY = new int[]{142, 149, 150, 166, 175, 177, 178, 180, 184, 195, 198, 212, 225, 231, 243, 250};
    private static final int DEFAULT_POLYNOMIAL_INDEX = 9;

    private static final int polynomial = polyInit(DEFAULT_POLYNOMIAL_INDEX);
    private static final int[][] gf256MulTable = new int[256][256];
    private static final int[][] gf256DivTable = new int[256][256];
    private static final int[] gf256InvTable = new int[256];
    private static final int[] gf256LogTable = new int[256];
    private static final int[] gf256ExpTable = new int[1025];

    static {
        expLogInit();
        mulDivInit();
        invInit();
    }

    private static int polyInit(int idx) {
        if (idx < 0 || idx >= GF256_GEN_POLY_COUNT) {
            idx = DEFAULT_POLYNOMIAL_INDEX;
        }
        // For the default index 9, 195 becomes 391, which has bit 8 set, so the XOR in expLogInit
        // clears the overflow of a doubling.
        return (GF256_GEN_POLY[idx] << 1) | 1;
    }

    private static void expLogInit() {
        // The log of 0 points at 512, inside the zero-filled span 511..1019 of the exp table, so
        // any sum with a log of up to 255 reads 0.
        gf256LogTable[0] = 512;
        gf256ExpTable[0] = 1;

        for (int i = 1; i < 255; i++) {
            int x = (gf256ExpTable[i - 1] & 0xff) << 1;
            if (x >= 256) {
                x ^= polynomial;
            }

            gf256ExpTable[i] = x;
            gf256LogTable[(gf256ExpTable[i] & 0xff)] = i;
        }

        gf256ExpTable[255] = gf256ExpTable[0];
        // The log of 1 is 255 rather than 0; the two agree mod 255, e.g. x=1 gives
        // exp[(ly+255)%255] = exp[ly].
        gf256LogTable[(gf256ExpTable[255] & 0xff)] = 255;

        for (int i = 256; i < (255 << 1); i++) {
            gf256ExpTable[i] = gf256ExpTable[i % 255];
        }

        gf256ExpTable[255 << 1] = 1;

        for (int i = (255 << 1) + 1; i < (255 << 2); i++) {
            gf256ExpTable[i] = 0;
        }
    }

    private static void mulDivInit() {
        for (int i = 0; i < 256; i++) {
            gf256MulTable[0][i] = 0;
            gf256DivTable[0][i] = 0;
        }

        for (int x = 1; x < 256; x++) {
            int lx = gf256LogTable[x] & 0xffff;
            int lxTol255 = 255 - lx;
            gf256MulTable[x][0] = 0;
            gf256DivTable[x][0] = 0;

            for (int y = 1; y < 256; y++) {
                int ly = gf256LogTable[y] & 0xffff;
                int lxy = (ly + lx) % 255;
                // Quotient y/x; adding 255 - lx keeps the sum non-negative, e.g. log y 1 and log x
                // 3 give (1+252)%255 = 253.
                int ly255mlx = (ly + lxTol255) % 255;
                if (ly255mlx < 0) {
                    ly255mlx += 255;
                }
                gf256MulTable[x][y] = gf256ExpTable[lxy] & 0xff;
                gf256DivTable[x][y] = gf256ExpTable[ly255mlx] & 0xff;
            }
        }
    }

    private static void invInit() {
        for (int i = 0; i < 256; i++) {
            gf256InvTable[i] = GF256.divide((byte) 1, (byte) i) & 0xff;
        }
    }

    static byte xor(byte x, byte y) {
        return (byte) (x ^ y);
    }

    static byte multiply(byte x, byte y) {
        return (byte) gf256MulTable[y & 0xff][x & 0xff];
    }

    static byte divide(byte x, byte y) {
        // gf256DivTable[a][b] holds b/a, so this reversed lookup gives x/y; dividing by 0 returns
        // 0.
        return (byte) gf256DivTable[y & 0xff][x & 0xff];
    }

    static byte inverse(byte x) {
        return (byte) gf256InvTable[x & 0xff];
    }

    private GF256() {
    }
}
