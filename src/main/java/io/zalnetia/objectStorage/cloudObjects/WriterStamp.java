/*
 * Records which writer produced an object and when, signs that pair with the writer's RSA private
 * key, and serializes it behind a version number. sign and verify both work over the bytes from
 * signedBytes, which encode timestamp then writerId. toBytes and fromBytes round-trip those two
 * fields plus the signature.
 */
package io.zalnetia.objectStorage.cloudObjects;

import io.zalnetia.RsaCrypto;
import io.zalnetia.common.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Map;
import java.util.Objects;

/**
 * Signed record of who wrote an object: the signature covers {@code (timestamp, writerId)}.
 */
public class WriterStamp implements Externalizable {

    /**
     * Any stream version up to this value is parsed; only larger values set tooNew.
     */
    private static final int formatVersion = 0;

    private long timestamp;
    private String writerId;
    private byte[] signature;

    private boolean tooNew = false;

    public WriterStamp() {}

    public WriterStamp(long timestamp, String writerId) {
        this.timestamp = timestamp;
        this.writerId = Objects.requireNonNull(writerId, "writerId");
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTooNew() {
        return tooNew;
    }

    /**
     * Replaces any earlier signature. Checked signing failures become IllegalStateException.
     */
    public void sign(KeyPair keyPair) {
        try {
            signature = RsaCrypto.sign(keyPair.getPrivate(), signedBytes());
        } catch (InvalidKeyException | SignatureException e) {
            throw new IllegalStateException("Could not sign writer stamp", e);
        }
    }

    /**
     * The version and signature are left out, so the signature covers only timestamp and writerId.
     * Closing the stream flushes its buffer into encodeBytes before the array is taken.
     */
    private byte[] signedBytes() {
        try {
            ByteArrayOutputStream encodeBytes = new ByteArrayOutputStream();
            ObjectOutputStream encodeStream = new ObjectOutputStream(encodeBytes);
            encodeStream.writeLong(timestamp);
            encodeStream.writeUTF(writerId);

            CommonUtils.closeQuietly(encodeStream);
            CommonUtils.closeQuietly(encodeBytes);

            return encodeBytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /** Checks the signature against the public key registered for the stamp's writer. */
    public boolean verify(Map<String, PublicKey> allPublicKeys) {
        if (!allPublicKeys.containsKey(writerId)) {
            return false;
        }
        // The key is chosen by the writerId stored in the stamp, and signedBytes is rebuilt from
        // the current fields for the check.
        return RsaCrypto.verifySignature(allPublicKeys.get(writerId), signature, signedBytes());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(formatVersion);
        out.writeLong(timestamp);
        out.writeUTF(writerId);

        if (signature == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(signature.length);
            CommonUtils.writeBytes(out, signature);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int header = in.readInt();
        // For example, version 1 sets tooNew and leaves the fields unset, while 0 or any negative
        // value is read with the current layout.
        if (header > formatVersion) {
            tooNew = true;
        } else {
            readFields(in);
        }
    }

    private void readFields(ObjectInput in) throws IOException, ClassNotFoundException {
        timestamp = in.readLong();
        writerId = in.readUTF();

        // A -1 length leaves signature null, matching what writeExternal writes for an unsigned
        // stamp.
        int length = in.readInt();
        if (length >= 0) {
            signature = new byte[length];
            CommonUtils.readFully(in, signature);
        }
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            writeExternal(oos);
            CommonUtils.closeQuietly(oos);
            CommonUtils.closeQuietly(out);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when reading fails, and otherwise a stamp that is either filled or only flagged
     * tooNew.
     */
    public static WriterStamp fromBytes(byte[] data) {
        try {
            WriterStamp stamp = new WriterStamp();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(in);
            stamp.readExternal(ois);

            CommonUtils.closeQuietly((Closeable) in);
            CommonUtils.closeQuietly((Closeable) ois);
            return stamp;
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
