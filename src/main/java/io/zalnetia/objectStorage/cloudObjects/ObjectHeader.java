/*
 * Builds, seals, serializes and opens the header of a stored object: a Metadata record encrypted
 * under one AES key, that key wrapped with RSA-OAEP for each recipient public key, and an RSA
 * signature over the encrypted parts. On the writing side a header is built from a client
 * snapshot, then signAndEncrypt fills encryptedMetadata, publicKeys, wrappedKeys and signature,
 * and toBytes writes them after a version number. On the reading side fromBytes restores only
 * those sealed fields and leaves metadata null, so unlockWithKeyPair or unlockWithSecretKey must
 * succeed before any metadata getter is called. Unlocking recovers the AES key, decrypts and
 * parses Metadata, and checks the signature with the public key at the writer's position in the
 * writer list.
 */
package io.zalnetia.objectStorage.cloudObjects;

import com.google.common.collect.Maps;

import io.zalnetia.common.util.compress.CompressionProtocol;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.AesEncryption;
import io.zalnetia.RsaCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ObjectHeader implements Externalizable {

    /**
     * Written first by writeExternal and compared by readExternal; any stored value other than
     * this one makes readExternal skip all other fields.
     */
    private static final int VERSION = 3;

    /**
     * Plain metadata; set by the constructor on the writing side, and only rebuilt by unlock on
     * the reading side, since it is never part of the serialized header.
     */
    private Metadata metadata;
    /**
     * AES ciphertext of the Metadata serialized with Metadata.writeExternal, produced by
     * encryptForRecipients and decrypted by unlock.
     */
    private byte[] encryptedMetadata;
    /**
     * Parallel to wrappedKeys and to metadata's writerIds: entry i of each list belongs to the
     * same recipient, and unlock and verifyWriterKey rely on that shared order.
     */
    private List<PublicKey> publicKeys;
    private List<byte[]> wrappedKeys;
    /**
     * RSA signature over the bytes from serializeSignable, which cover the encrypted metadata and
     * both key lists but not the version or the signature itself.
     */
    private byte[] signature;

    /**
     * The AES key that opens encryptedMetadata; set by unlock or setSecretKey and never written by
     * writeExternal, so it does not travel with the header bytes.
     */
    private SecretKey secretKey;

    /**
     * Set by readExternal when the stored version differs from VERSION; in either case no other
     * field is read.
     */
    private boolean newerVersion = false;
    private boolean olderVersion = false;

    public ObjectHeader() {

    }

    /**
     * The snapshot's writer list is copied here but replaced in signAndEncrypt by the names of the
     * recipient key map.
     */
    public ObjectHeader(long timestamp, String writerId, MetadataSnapshot clientConfig, CompressionProtocol protocol) {
        metadata = new Metadata();
        metadata.setTimestamp(timestamp);
        metadata.setWriterId(writerId);
        metadata.setReaderIds(clientConfig.getReaderIds());
        metadata.setRevision(clientConfig.getRevision());
        metadata.setWriterIds(clientConfig.getWriterIds());
        metadata.setSecretKeys(clientConfig.getSecretKeys());
        metadata.setSealedBody(clientConfig.getSealedBody());
        // Each access blob is wrapped in a CompressedObject with the given protocol; the matching
        // getters return the decompressed bytes.
        metadata.setPrimaryAccess(new CompressedObject(clientConfig.getPrimaryAccess(), protocol));
        metadata.setSecondaryAccess(new CompressedObject(clientConfig.getSecondaryAccess(), protocol));
        metadata.setTrailer(clientConfig.getTrailer());
        metadata.setTertiaryAccess(new CompressedObject(clientConfig.getTertiaryAccess(), protocol));
        metadata.setQuaternaryAccess(new CompressedObject(clientConfig.getQuaternaryAccess(), protocol));
        metadata.setQuinaryAccess(new CompressedObject(clientConfig.getQuinaryAccess(), protocol));
    }

    public boolean isOlderVersion() {
        return olderVersion;
    }

    public boolean isNewerVersion() {
        return newerVersion;
    }

    public long getTimestamp() {
        return metadata.getTimestamp();
    }

    public String getWriterId() {
        return metadata.getWriterId();
    }

    public List<String> getWriterIds() {
        return metadata.getWriterIds();
    }

    public long getRevision() {
        return metadata.getRevision();
    }

    public List<String> getReaderIds() {
        return metadata.getReaderIds();
    }

    public Map<String, SecretKey> getSecretKeys() {
        return metadata.getSecretKeys();
    }

    public byte[] getSealedHeader() {
        return metadata.getSealedHeader();
    }

    public byte[] getSealedBody() {
        return metadata.getSealedBody();
    }

    /**
     * Needs metadata, so on a header read from bytes it works only after a successful unlock.
     */
    public byte[] getPrimaryAccessBytes() {
        return metadata.getPrimaryAccess().decompress();
    }

    public byte[] getSecondaryAccessBytes() {
        return metadata.getSecondaryAccess().decompress();
    }

    public byte[] getTrailer() {
        return metadata.getTrailer();
    }

    public byte[] getTertiaryAccessBytes() {
        return metadata.getTertiaryAccess().decompress();
    }

    public byte[] getQuaternaryAccessBytes() {
        return metadata.getQuaternaryAccess().decompress();
    }

    public byte[] getQuinaryAccessBytes() {
        return metadata.getQuinaryAccess().decompress();
    }

    public List<PublicKey> getPublicKeys() {
        return publicKeys;
    }

    public List<byte[]> getWrappedKeys() {
        return wrappedKeys;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * keys maps each writer name to its public key; the map's iteration order sets the order of
     * writerIds, publicKeys and wrappedKeys alike. Any of the listed crypto exceptions is rethrown
     * as IllegalStateException.
     */
    public void signAndEncrypt(KeyPair keyPair, SecretKey secretKey, Map<String, PublicKey> keys) {

        try {
            encryptForRecipients(secretKey, keys);
            // Must run after encryptForRecipients, because serializeSignable reads the
            // encryptedMetadata and key lists that call fills in.
            signature = RsaCrypto.sign(keyPair.getPrivate(), serializeSignable());
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException e) {
            throw new IllegalStateException("Failed to seal object header", e);
        }
    }

    /**
     * Same layout as writeExternal without the leading version and trailing signature, so signer
     * and verifier hash identical bytes as long as both layouts stay in step. A length of -1 marks
     * a null field and 0 an empty one.
     */
    private byte[] serializeSignable() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);

            // Write metadata
            if (encryptedMetadata == null) {
                objOut.writeInt(-1);
            } else {
                objOut.writeInt(encryptedMetadata.length);
                CommonUtils.writeBytes(objOut, encryptedMetadata);
            }

            // Write keys
            if (publicKeys == null) {
                objOut.writeInt(-1);
            } else {
                objOut.writeInt(publicKeys.size());
                for (PublicKey key : publicKeys) {
                    // Public keys are written as Java-serialized objects, which is why fromBytes
                    // needs an input filter that admits their classes.
                    objOut.writeObject(key);
                }
            }

            // Write values
            if (wrappedKeys == null) {
                objOut.writeInt(-1);
            } else {
                objOut.writeInt(wrappedKeys.size());
                for (byte[] value : wrappedKeys) {
                    objOut.writeInt(value.length);
                    CommonUtils.writeBytes(objOut, value);
                }
            }
            // The object stream is closed before toByteArray so its buffered data reaches byteOut;
            // reading byteOut earlier could miss the tail.
            CommonUtils.closeQuietly(objOut);
            CommonUtils.closeQuietly(byteOut);
            return byteOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException; a null here would then be handed to the signing or
        // verifying call.
        return null;
    }

    /**
     * Wraps the same raw AES key bytes once per recipient, so every holder of a listed private key
     * can recover one shared key.
     */
    private void encryptForRecipients(SecretKey secretKey, Map<String, PublicKey> keys) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        try {
            publicKeys = new ArrayList<>();
            wrappedKeys = new ArrayList<>();
            // Rebuilt from the map keys in the same loop that fills publicKeys, which keeps index
            // i of writerIds pointing at the key in publicKeys at index i.
            List<String> writerIds = new ArrayList<>();

            for (Map.Entry<String, PublicKey> entry : keys.entrySet()) {
                // Example: with two recipients "a" and "b", the loop yields writerIds [a, b],
                // publicKeys [Ka, Kb] and wrappedKeys [RSA(Ka, k), RSA(Kb, k)].
                byte[] wrappedKey = RsaCrypto.encryptOaepSha256(entry.getValue(), AesEncryption.getKeyBytes(secretKey));
                publicKeys.add(entry.getValue());
                wrappedKeys.add(wrappedKey);
                writerIds.add(entry.getKey());
            }
            // Set before the metadata is serialized so the encrypted copy carries the same writer
            // order as the key lists.
            metadata.setWriterIds(writerIds);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
            metadata.writeExternal(objOut);
            CommonUtils.closeQuietly(objOut);
            CommonUtils.closeQuietly(byteOut);
            // Only this ciphertext is kept; the plain Metadata object stays in memory and is not
            // written by writeExternal.
            encryptedMetadata = AesEncryption.encrypt(secretKey, byteOut.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean unlockWithKeyPair(KeyPair keyPair) {
        return unlock(keyPair, null);
    }

    public boolean unlockWithSecretKey(SecretKey secretKey) {
        return unlock(null, secretKey);
    }

    /**
     * Compares the key found at the writer's index with the caller's own key for that writer.
     * Example: writerIds [a, b] and writerId "b" give i = 1, so lookup.get("b") must equal
     * publicKeys.get(1). Returns false when metadata has not been unlocked.
     */
    public boolean verifyWriterKey(Map<String, PublicKey> publicKeyLookup) {
        if (publicKeyLookup == null || metadata == null || metadata.getWriterIds() == null) {
            return false;
        }
        int i = metadata.getWriterIds().indexOf(metadata.writerId);
        if (i < 0 || i >= publicKeys.size()) {
            return false;
        }
        PublicKey linkedKey = publicKeyLookup.get(metadata.writerId);
        return linkedKey != null && linkedKey.equals(publicKeys.get(i));
    }

    /**
     * Exactly one of keyPair and secretKey is expected to be non-null. Returns true only if the
     * key opens the metadata and the signature checks out. After a false return, secretKey and
     * metadata may already hold the new values, so callers should go by the return value alone.
     */
    private boolean unlock(KeyPair keyPair, SecretKey secretKey) {
        try {

            if (keyPair != null) {
                // Locates the caller's entry by public-key equality; a key pair that is not among
                // the recipients yields false without any decryption.
                int i = publicKeys.indexOf(keyPair.getPublic());
                if (i == -1) {
                    return false;
                }
                // The unwrapped AES key is at the same index as the matching public key, because
                // both lists were filled together.
                byte[] keyBytes = RsaCrypto.decryptOaepSha256(keyPair.getPrivate(), wrappedKeys.get(i));
                this.secretKey = AesEncryption.aesKeyFromRawBytes(keyBytes);
            } else {
                this.secretKey = secretKey;
            }
            // A fresh instance is filled from the decrypted bytes; the constructor's setters are
            // bypassed, so readExternal's field values stand as read.
            metadata = new Metadata();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(AesEncryption.decrypt(this.secretKey, encryptedMetadata));
            ObjectInputStream objIn = new ObjectInputStream(byteIn);

            metadata.readExternal(objIn);

            // The writer's own public key is taken from the sealed key list at the writer's
            // position, so the signature can be checked without an outside key lookup.
            int i = metadata.getWriterIds().indexOf(metadata.writerId);
            if (i < 0) {
                return false;
            }
            if (publicKeys.get(i) == null) {
                return false;
            }
            // Verifies over freshly rebuilt bytes of the fields read from the stream, so a change
            // to any key list or to the ciphertext makes this fail.
            if (RsaCrypto.verifySignature(publicKeys.get(i), signature, serializeSignable())) {
                return true;
            } else {
                return false;
            }

        } catch (IOException | ClassNotFoundException | InvalidKeyException | AesEncryption.DecryptionException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Layout: version, then encryptedMetadata, publicKeys, wrappedKeys and signature, each
     * preceded by a count or length where -1 stands for null. readFields reads the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        // Write version
        out.writeInt(VERSION);

        // Write metadata
        if (encryptedMetadata == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(encryptedMetadata.length);
            CommonUtils.writeBytes(out, encryptedMetadata);
        }

        // Write keys
        if (publicKeys == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(publicKeys.size());
            for (PublicKey key : publicKeys) {
                out.writeObject(key);
            }
        }

        // Write values
        if (wrappedKeys == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(wrappedKeys.size());
            for (byte[] value : wrappedKeys) {
                out.writeInt(value.length);
                CommonUtils.writeBytes(out, value);
            }
        }

        // Write signature
        if (signature == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(signature.length);
            CommonUtils.writeBytes(out, signature);
        }
    }

    /**
     * On a version mismatch the method returns after the version int, so the rest of the stream is
     * left unread and every sealed field stays null.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Example: with VERSION 3, a stored 2 gives dif 1 and sets olderVersion; a stored 4 gives
        // dif -1 and sets newerVersion.
        int dif = VERSION - version;
        if (dif < 0) {
            // written by a newer version than this program's
            newerVersion = true;
            return;
        } else if (dif > 0) {
            olderVersion = true;
            return;
        } else {
            readFields(in);
        }
    }

    /**
     * Mirror of writeExternal after the version; a negative length leaves the field null rather
     * than empty, keeping null and empty distinct through a round trip.
     */
    private void readFields(ObjectInput in) throws IOException, ClassNotFoundException {
        int metaLen = in.readInt();
        if (metaLen >= 0) {
            encryptedMetadata = new byte[metaLen];
            CommonUtils.readFully(in, encryptedMetadata);
        }

        int keysLen = in.readInt();
        if (keysLen >= 0) {
            publicKeys = new ArrayList<>(keysLen);

            for (int i = 0; i < keysLen; i++) {
                // Each object must pass the stream's input filter; fromBytes sets one that admits
                // only the key-related classes.
                publicKeys.add((PublicKey) in.readObject());
            }
        }

        int valuesLen = in.readInt();
        if (valuesLen >= 0) {
            wrappedKeys = new ArrayList<>(valuesLen);
            byte[] buffer;

            for (int i = 0; i < valuesLen; i++) {
                // Each wrapped key carries its own length prefix, so entries of different sizes
                // round-trip.
                buffer = new byte[in.readInt()];
                CommonUtils.readFully(in, buffer);
                wrappedKeys.add(buffer);
            }
        }

        int signatureLength = in.readInt();
        if (signatureLength >= 0) {
            signature = new byte[signatureLength];
            CommonUtils.readFully(in, signature);
        }
    }

    /**
     * Returns null if writing fails, the same way fromBytes signals unreadable input.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
            writeExternal(objectOutputStream);

            CommonUtils.closeQuietly(objectOutputStream);
            CommonUtils.closeQuietly(out);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a header with only the sealed fields set; callers must check the version flags and
     * then unlock before reading metadata.
     */
    public static ObjectHeader fromBytes(byte[] bytes) {

        try {
            ObjectHeader header = new ObjectHeader();
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(in);
            // the only objects here are the RSA public keys, written as KeyRep and read back as RSAPublicKeyImpl
            objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;sun.security.rsa.RSAPublicKeyImpl;!*"));
            // A version mismatch is not an error here: the header is returned with isOlderVersion
            // or isNewerVersion true and no other fields read.
            header.readExternal(objectInputStream);
            CommonUtils.closeQuietly(in);
            CommonUtils.closeQuietly(objectInputStream);
            return header;
        } catch (IOException e) {
            // unreadable input: return null
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the bytes could not be parsed or named a class that is unavailable.
        return null;
    }

    /**
     * Plain content of the header; it is only ever stored in encrypted form. writeExternal and
     * readExternal must list the fields in the same order, since the format has no field tags.
     */
    private static class Metadata implements Externalizable {

        private long timestamp;

        private String writerId;

        private List<String> writerIds;
        private long revision;
        private List<String> readerIds;

        private Map<String, SecretKey> secretKeys;
        private byte[] sealedHeader;
        private byte[] sealedBody;

        /**
         * Preset to empty instances because readExternal fills these in place rather than creating
         * them.
         */
        private CompressedObject primaryAccess = new CompressedObject();
        private CompressedObject secondaryAccess = new CompressedObject();
        private byte[] trailer;

        private CompressedObject tertiaryAccess = new CompressedObject();
        private CompressedObject quaternaryAccess = new CompressedObject();
        private CompressedObject quinaryAccess = new CompressedObject();

        public Metadata() {
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getWriterId() {
            return writerId;
        }

        public void setWriterId(String writerId) {
            // writeUTF in writeExternal cannot take null, so a null writer id is refused here, at
            // set time.
            this.writerId = Objects.requireNonNull(writerId, "writerId");
        }

        public List<String> getWriterIds() {
            return writerIds;
        }

        public void setWriterIds(List<String> writerIds) {
            this.writerIds = writerIds;
        }

        public long getRevision() {
            return revision;
        }

        public void setRevision(long revision) {
            this.revision = revision;
        }

        public List<String> getReaderIds() {
            return readerIds;
        }

        public void setReaderIds(List<String> readerIds) {
            this.readerIds = readerIds;
        }

        public Map<String, SecretKey> getSecretKeys() {
            return secretKeys;
        }

        public void setSecretKeys(Map<String, SecretKey> secretKeys) {
            this.secretKeys = secretKeys;
        }

        public byte[] getSealedHeader() {
            return sealedHeader;
        }

        public byte[] getSealedBody() {
            return sealedBody;
        }

        public void setSealedHeader(byte[] sealedHeader) {
            this.sealedHeader = sealedHeader;
        }

        public void setSealedBody(byte[] sealedBody) {
            this.sealedBody = sealedBody;
        }

        public CompressedObject getPrimaryAccess() {
            return primaryAccess;
        }

        public CompressedObject getSecondaryAccess() {
            return secondaryAccess;
        }

        public void setPrimaryAccess(CompressedObject primaryAccess) {
            this.primaryAccess = Objects.requireNonNull(primaryAccess);
        }

        public void setSecondaryAccess(CompressedObject secondaryAccess) {
            this.secondaryAccess = Objects.requireNonNull(secondaryAccess);
        }

        public byte[] getTrailer() {
            return trailer;
        }

        public void setTrailer(byte[] trailer) {
            this.trailer = trailer;
        }

        public CompressedObject getTertiaryAccess() {
            return tertiaryAccess;
        }

        public void setTertiaryAccess(CompressedObject tertiaryAccess) {
            this.tertiaryAccess = tertiaryAccess;
        }

        public CompressedObject getQuaternaryAccess() {
            return quaternaryAccess;
        }

        public void setQuaternaryAccess(CompressedObject quaternaryAccess) {
            this.quaternaryAccess = quaternaryAccess;
        }

        public CompressedObject getQuinaryAccess() {
            return quinaryAccess;
        }

        public void setQuinaryAccess(CompressedObject quinaryAccess) {
            this.quinaryAccess = quinaryAccess;
        }

        /**
         * Each nullable field is written as a length or count of -1 for null, otherwise the length
         * or count followed by the data.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(timestamp);
            out.writeUTF(writerId);

            if (writerIds == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(writerIds.size());

                for (String str : writerIds) {
                    out.writeUTF(str);
                }
            }
            out.writeLong(revision);

            if (readerIds == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(readerIds.size());
                for (String str : readerIds) {
                    out.writeUTF(str);
                }
            }
            // Each entry is written as its name, then the raw AES key bytes with their length.
            if (secretKeys == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(secretKeys.size());
                for (Map.Entry<String, SecretKey> entry : secretKeys.entrySet()) {
                    out.writeUTF(entry.getKey());
                    byte[] keyBytes = AesEncryption.getKeyBytes(entry.getValue());
                    out.writeInt(keyBytes.length);
                    CommonUtils.writeBytes(out, keyBytes);
                }
            }
            if (sealedHeader == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(sealedHeader.length);
                CommonUtils.writeBytes(out, sealedHeader);
            }

            if (sealedBody == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(sealedBody.length);
                CommonUtils.writeBytes(out, sealedBody);
            }
            // The compressed blobs write their own framing; their position between sealedBody and
            // trailer must match readExternal.
            primaryAccess.writeExternal(out);
            secondaryAccess.writeExternal(out);

            if (trailer == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(trailer.length);
                CommonUtils.writeBytes(out, trailer);
            }
            tertiaryAccess.writeExternal(out);
            quaternaryAccess.writeExternal(out);
            quinaryAccess.writeExternal(out);
        }

        /**
         * writerIds is restored in stored order, which unlock relies on to find the writer's index
         * into the header's key list.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            timestamp = in.readLong();
            writerId = in.readUTF();

            int valueLength = in.readInt();

            if (valueLength < 0) {
                writerIds = null;
            } else {
                writerIds = new ArrayList<>(valueLength);

                for (int i = 0; i < valueLength; i++) {
                    writerIds.add(in.readUTF());
                }
            }

            revision = in.readLong();

            valueLength = in.readInt();

            if (valueLength < 0) {
                readerIds = null;
            } else {
                readerIds = new ArrayList<>(valueLength);
                for (int i = 0; i < valueLength; i++) {
                    readerIds.add(in.readUTF());
                }
            }

            int size = in.readInt();
            if (size < 0) {
                secretKeys = null;
            } else {
                // A linked map keeps the written entry order when the keys are read back.
                secretKeys = Maps.newLinkedHashMapWithExpectedSize(size);
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    byte[] bytes = new byte[in.readInt()];
                    CommonUtils.readFully(in, bytes);
                    // Rebuilds each key from the raw bytes that writeExternal obtained with
                    // getKeyBytes.
                    SecretKey secretKey = AesEncryption.aesKeyFromBytes(bytes);
                    secretKeys.put(key, secretKey);
                }
            }

            // Read sealed
            valueLength = in.readInt();
            if (valueLength < 0) {
                sealedHeader = null;
            } else {
                sealedHeader = new byte[valueLength];
                CommonUtils.readFully(in, sealedHeader);
            }

            valueLength = in.readInt();
            if (valueLength < 0) {
                sealedBody = null;
            } else {
                sealedBody = new byte[valueLength];
                CommonUtils.readFully(in, sealedBody);
            }
            // Reads into the preset instances, in the same order writeExternal wrote them.
            primaryAccess.readExternal(in);
            secondaryAccess.readExternal(in);

            valueLength = in.readInt();
            if (valueLength < 0) {
                trailer = null;
            } else {
                trailer = new byte[valueLength];
                CommonUtils.readFully(in, trailer);
            }

            tertiaryAccess.readExternal(in);
            quaternaryAccess.readExternal(in);
            quinaryAccess.readExternal(in);
        }
    }
}
