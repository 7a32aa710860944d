/*
 * Computes a 32-byte authentication tag over data and an iv. A one-shot tag over a length header
 * plus the iv is added to a streamed tag built from Poly1305Core digests of the data, taken in
 * 1024-byte chunks.
 */
package io.zalnetia;

public class AuthenticatedEncryptor {
    private byte[] authKey = new byte[32];
    private byte[] polyKey;
    private byte[] chachaKey;

    public AuthenticatedEncryptor(byte[] authKey, byte[] polyKey, byte[] chachaKey) {
        // authKey and polyKey must be at most 32 bytes or arraycopy throws; shorter keys leave the
        // rest of the 32-byte copy zero.
        System.arraycopy(authKey, 0, this.authKey, 0, authKey.length);
        this.polyKey = new byte[32];
        System.arraycopy(polyKey, 0, this.polyKey, 0, polyKey.length);
        // chachaKey is kept by reference, so later changes the caller makes to that array show up
        // here.
        this.chachaKey = chachaKey;
    }

    public byte[] authenticate(byte[] data, byte[] iv) {
        byte[] individualData = new byte[iv.length + 16];

        // 2) write the data length in bits, little-endian, into the 16-byte header
        long aadLength = data.length * 8 & 0xffffffffL;
        // Only bytes 0 to 7 of the 16-byte header are written; bytes 8 to 15 stay zero.
        for(int i = 0; i < 8; i ++){
            individualData[i] = (byte)(aadLength >>> (i*8));
        }
        // append the iv after the header
        System.arraycopy(iv, 0, individualData, 16, iv.length);
        byte[] firstTag = OneTimeAuthenticator.authenticate(authKey, individualData);

        // 3) authenticate stream
        OneTimeAuthenticator authenticator = new OneTimeAuthenticator(polyKey);
        byte[] msgAuth = new byte[32];
        int blockOffset = 0;
        while (data.length >= blockOffset + 1024) {
            // With 1024-byte chunks, computeTag's key windows reach byte 1071 of chachaKey, so
            // that key must hold at least 1072 bytes.
            Poly1305Core.computeTag(data, blockOffset, 1024, chachaKey, msgAuth);
            authenticator.update(msgAuth);
            blockOffset += 1024;
        }

        int remainingChunk = data.length - blockOffset;
        if (remainingChunk > 0) {
            byte[] share = null;
            // pad if the length is not div by 16
            if (remainingChunk % 16 != 0) {
                // computeTag reads whole 16-byte blocks, so the tail is zero-padded: 20 remaining
                // bytes become a 32-byte buffer.
                share = new byte[remainingChunk + (16 - remainingChunk % 16)];
            } else {
                share = new byte[remainingChunk];
            }
            System.arraycopy(data, blockOffset, share, 0, remainingChunk);
            Poly1305Core.computeTag(share, 0, share.length, chachaKey, msgAuth);
            authenticator.update(msgAuth);
        }
        return Uint128Math.add(firstTag, authenticator.finish());
    }
}
