package io.zalnetia;

/**
 * Hashes the message in 16-byte blocks: each block's 32-bit words, offset by
 * key words, are multiplied in pairs and summed into four 64-bit lanes. The
 * key window advances by 16 bytes with each block.
 * */
public class Poly1305Core {

    public static void computeTag(byte[] data, int offset, int size, byte[] in_key, byte[] out_tag) {
        // r is the current key window
        int[] r = new int[16];
        int keyPack = 0;
        for (int i=0; i < 16; i++) {
            r[i] = (in_key[keyPack] & 0xff) + ((in_key[keyPack + 1] & 0xff) << 8) + ((in_key[keyPack + 2] & 0xff) << 16) + ((in_key[keyPack + 3] & 0xff) << 24);
            keyPack += 4;
        }

        // h holds the four 64-bit lanes
        long[] h = new long[] {0, 0, 0, 0};
        int msgOffset = offset;
        int cnt = 0;

        while (msgOffset < offset + size) {
            /* read the 16-byte message block as four little-endian words */
            int m0 = (data[msgOffset] & 0xff) + ((data[msgOffset + 1] & 0xff) << 8) + ((data[msgOffset + 2] & 0xff) << 16) + ((data[msgOffset + 3] & 0xff) << 24);
            int m1 = (data[msgOffset + 4] & 0xff) + ((data[msgOffset + 5] & 0xff) << 8) + ((data[msgOffset + 6] & 0xff) << 16) + ((data[msgOffset + 7] & 0xff) << 24);
            int m2 = (data[msgOffset + 8] & 0xff) + ((data[msgOffset + 9] & 0xff) << 8) + ((data[msgOffset + 10] & 0xff) << 16) + ((data[msgOffset + 11] & 0xff) << 24);
            int m3 = (data[msgOffset + 12] & 0xff) + ((data[msgOffset + 13] & 0xff) << 8) + ((data[msgOffset + 14] & 0xff) << 16) + ((data[msgOffset + 15] & 0xff) << 24);

            /* 1st pair: words 0 and 2 */
            h[0] += (0xFFFFFFFFL & m0 + r[(cnt + 0) % 4 * 4 + 0]) * (0xFFFFFFFFL & m2 + r[(cnt + 0) % 4 * 4 + 2]);
            h[1] += (0xFFFFFFFFL & m0 + r[(cnt + 1) % 4 * 4 + 0]) * (0xFFFFFFFFL & m2 + r[(cnt + 1) % 4 * 4 + 2]);
            h[2] += (0xFFFFFFFFL & m0 + r[(cnt + 2) % 4 * 4 + 0]) * (0xFFFFFFFFL & m2 + r[(cnt + 2) % 4 * 4 + 2]);
            h[3] += (0xFFFFFFFFL & m0 + r[(cnt + 3) % 4 * 4 + 0]) * (0xFFFFFFFFL & m2 + r[(cnt + 3) % 4 * 4 + 2]);

            /* 2nd pair: words 1 and 3 */
            h[0] += (0xFFFFFFFFL & m1 + r[(cnt + 0) % 4 * 4 + 1]) * (0xFFFFFFFFL & m3 + r[(cnt + 0) % 4 * 4 + 3]);
            h[1] += (0xFFFFFFFFL & m1 + r[(cnt + 1) % 4 * 4 + 1]) * (0xFFFFFFFFL & m3 + r[(cnt + 1) % 4 * 4 + 3]);
            h[2] += (0xFFFFFFFFL & m1 + r[(cnt + 2) % 4 * 4 + 1]) * (0xFFFFFFFFL & m3 + r[(cnt + 2) % 4 * 4 + 3]);
            h[3] += (0xFFFFFFFFL & m1 + r[(cnt + 3) % 4 * 4 + 1]) * (0xFFFFFFFFL & m3 + r[(cnt + 3) % 4 * 4 + 3]);

            msgOffset = msgOffset + 16;

            // advance the key window by the next four key words
            for(int i = 0; i < 4; i++){
                if(msgOffset < offset + size) {
                    r[(cnt%4)*4 + i] = ((in_key[keyPack] & 0xff) + ((in_key[keyPack + 1] & 0xff) << 8) + ((in_key[keyPack + 2] & 0xff) << 16) + ((in_key[keyPack + 3] & 0xff) << 24)) ;
                }
                keyPack += 4;
            }
            cnt++;
        }

        for(int i = 0; i < h.length; i++){
            for(int j = 0; j <= 7; j++){
                out_tag[i*8+j] = (byte)(((h[i]>>>(j*8)) & 0xffL)&0xff);
            }
        }
    }
}
