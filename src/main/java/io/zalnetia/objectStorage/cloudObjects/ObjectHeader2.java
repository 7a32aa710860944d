/*
 * Builds, seals, serializes and later opens a signed header for a stored object, whose metadata is
 * encrypted and can be opened by each listed recipient. The constructor copies a MetadataSnapshot
 * into the private Metadata and compresses the five blobs. seal then wraps one AES content key
 * under each recipient's RSA public key, encrypts the externalized Metadata with that key, and
 * signs the ciphertext plus the key lists with the writer's private key. toBytes and fromBytes
 * carry only the ciphertext, the key lists and the signature behind a version number. After
 * fromBytes the metadata getters work only once verify has decrypted meta. A header with another
 * version is only flagged tooOld or tooNew, and its fields stay null.
 */
package io.zalnetia.objectStorage.cloudObjects;

import com.google.common.collect.Maps;

import io.zalnetia.AesEncryption;
import io.zalnetia.RsaCrypto;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.compress.CompressionProtocol;
import io.zalnetia.objectStorage.client.MetadataSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ObjectHeader2 implements Externalizable {

    /**
     * Written first by writeExternal and compared in readExternal; the fields are parsed only when
     * a stream carries exactly this value.
     */
    private static final int formatVersion = 4;

    /**
     * Plain metadata, set by the constructor when writing or by tryDecrypt when reading; it is
     * null right after fromBytes.
     */
    private Metadata meta;
    /**
     * AES ciphertext of meta's externalized bytes, made by encryptFor; this is the only form of
     * the metadata that writeExternal emits.
     */
    private byte[] encryptedMeta;
    /**
     * publicKeys and wrappedKeys are parallel: wrappedKeys.get(i) is the content key encrypted
     * under publicKeys.get(i), and meta's recipients use the same order, which describe relies on.
     */
    private List<PublicKey> publicKeys;
    private List<byte[]> wrappedKeys;
    private byte[] signature;

    /**
     * Content key, filled by tryDecrypt or setSecretKey; seal uses its own parameter and does not
     * store it here.
     */
    private SecretKey secretKey;

    /**
     * Set by readExternal when the stream's version differs; in that case none of the other fields
     * were read.
     */
    private boolean tooNew = false;
    private boolean tooOld = false;

    public ObjectHeader2() { }

    /**
     * Snapshot values are stored by reference. The five blobs are each wrapped in a
     * CompressedObject with the same protocol, while index stays uncompressed. A null writerId
     * fails here with NullPointerException.
     */
    public ObjectHeader2(long timestamp, String writerId, MetadataSnapshot metadataSnapshot, CompressionProtocol compression) {
        meta = new Metadata();
        meta.setTimestamp(timestamp);
        meta.setWriterId(writerId);
        meta.setTags(metadataSnapshot.getTags());
        meta.setExpiry(metadataSnapshot.getExpiry());
        meta.setRecipients(metadataSnapshot.getRecipients());
        meta.setKeys(metadataSnapshot.getKeys());
        meta.setNonce(metadataSnapshot.getNonce());
        meta.setSalt(metadataSnapshot.getSalt());

        meta.setFirstBlob(new CompressedObject(metadataSnapshot.getFirstBlob(), compression));
        meta.setSecondBlob(new CompressedObject(metadataSnapshot.getSecondBlob(), compression));
        meta.setIndex(metadataSnapshot.getIndex());
        meta.setThirdBlob(new CompressedObject(metadataSnapshot.getThirdBlob(), compression));
        meta.setFourthBlob(new CompressedObject(metadataSnapshot.getFourthBlob(), compression));
        meta.setFifthBlob(new CompressedObject(metadataSnapshot.getFifthBlob(), compression));
    }



    public boolean isTooOld()
    {
        return tooOld;
    }

    public boolean isTooNew()
    {
        return tooNew;
    }

    /**
     * These getters read meta, so on a header from fromBytes they throw NullPointerException until
     * verify has succeeded.
     */
    public long getTimestamp() {
        return meta.getTimestamp();
    }

    public String getWriterId() {
        return meta.getWriterId();
    }

    public List<String> getRecipients() {
        return meta.getRecipients();
    }

    public long getExpiry() {
        return meta.getExpiry();
    }

    public List<String> getTags() {
        return meta.getTags();
    }

    public Map<String, SecretKey> getKeys() {
        return meta.getKeys();
    }

    public byte[] getNonce() {
        return meta.getNonce();
    }

    public byte[] getSalt() {
        return meta.getSalt();
    }

    /**
     * Blob getters call decompress on every call. Index is the only payload returned exactly as
     * stored.
     */
    public byte[] getFirstBlobBytes() {
        return meta.getFirstBlob().decompress();
    }

    public byte[] getSecondBlobBytes() {
        return meta.getSecondBlob().decompress();
    }
    public byte[] getIndex()
    {
        return meta.getIndex();
    }
    public byte[] getThirdBlobBytes() { return meta.getThirdBlob().decompress();}

    public byte[] getFourthBlobBytes() { return meta.getFourthBlob().decompress();}

    public byte[] getFifthBlobBytes() { return meta.getFifthBlob().decompress();}

    public List<PublicKey> getPublicKeys() {
        return publicKeys;
    }

    public List<byte[]> getWrappedKeys() {
        return wrappedKeys;
    }

    /**
     * Null until tryDecrypt or setSecretKey assigns it.
     */
    public SecretKey getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Needs a header built with the constructor, because encryptFor externalizes meta. It encrypts
     * first and signs second, because the signed bytes include the encryptedMeta and wrappedKeys
     * that encryptFor produces. To open the header later with a key pair, that pair's public key
     * must be among the map's values. Checked crypto failures become IllegalStateException.
     */
    public void seal(KeyPair keyPair, SecretKey secretKey,
                     Map<String, PublicKey> recipientPublicKeys) {
        try {
            encryptFor(secretKey, recipientPublicKeys);
            signature = RsaCrypto.sign(keyPair.getPrivate(), encodeForSigning());
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException |
                 BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException e) {
            throw new IllegalStateException("Failed to seal object header", e);
        }
    }

    /**
     * Encodes the same three parts as writeExternal, without the version and the signature, so
     * seal and verify derive identical bytes from identical fields. Each part is a count or
     * length, or -1 for null, followed by its content. For example, two 256-byte wrapped keys give
     * int 2, then int 256 and 256 bytes, twice. Returns null on IOException.
     */
    private byte[] encodeForSigning() {

        try {
            ByteArrayOutputStream encodeBytes = new ByteArrayOutputStream();
            ObjectOutputStream encodeStream = new ObjectOutputStream(encodeBytes);

            if (encryptedMeta == null) {
                encodeStream.writeInt(-1);
            } else {
                encodeStream.writeInt(encryptedMeta.length);
                CommonUtils.writeBytes(encodeStream, encryptedMeta);
            }

            if (publicKeys == null) {
                encodeStream.writeInt(-1);
            } else {
                encodeStream.writeInt(publicKeys.size());
                for (var key : publicKeys) {
                    encodeStream.writeObject(key);
                }
            }

            if (wrappedKeys == null) {
                encodeStream.writeInt(-1);
            } else {
                encodeStream.writeInt(wrappedKeys.size());
                for (var key : wrappedKeys) {
                    encodeStream.writeInt(key.length);
                    CommonUtils.writeBytes(encodeStream, key);
                }
            }

            // Closing the ObjectOutputStream before toByteArray flushes its buffered block data
            // into encodeBytes; reading the array first could return truncated bytes.
            CommonUtils.closeQuietly(encodeStream);
            CommonUtils.closeQuietly(encodeBytes);

            return encodeBytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The key lists are rebuilt from scratch, so a second seal replaces the earlier recipients
     * instead of adding to them.
     */
    private void encryptFor(SecretKey secretKey, Map<String,
            PublicKey> recipientPublicKeys) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        try {


            publicKeys = new ArrayList<>();
            wrappedKeys = new ArrayList<>();
            List<String> usernames = new ArrayList<>();

            // wrap the content key for every recipient
            for (var entry : recipientPublicKeys.entrySet()) {
                // Every recipient gets the same raw AES key bytes, RSA-OAEP encrypted under its
                // own public key. The map's iteration order fixes the index shared by publicKeys,
                // wrappedKeys and usernames.
                var enc = RsaCrypto.encryptOaepSha256(entry.getValue(), AesEncryption.getKeyBytes(secretKey));
                publicKeys.add(entry.getValue());
                wrappedKeys.add(enc);
                usernames.add(entry.getKey());
            }

            // Replaces the snapshot's recipient list before meta is externalized, so the encrypted
            // metadata lists the names in the same order as the key lists.
            meta.setRecipients(usernames);

            ByteArrayOutputStream encodeBytes = new ByteArrayOutputStream();
            ObjectOutputStream encodeStream = new ObjectOutputStream(encodeBytes);

            meta.writeExternal(encodeStream);


            CommonUtils.closeQuietly(encodeStream);
            CommonUtils.closeQuietly(encodeBytes);

            byte[] bytes = encodeBytes.toByteArray();

            // The whole Metadata, including the per-recipient keys map and all blobs, is encrypted
            // as one AES ciphertext under the content key.
            encryptedMeta = AesEncryption.encrypt(secretKey, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts first, so a successful call also fills meta and secretKey; a non-null key pair
     * takes precedence over the given secretKey. Returns INVALID with no signature or failed
     * decryption. Returns UNKNOWN_SIGNER when the writer named in the decrypted metadata has no
     * key in allPublicKeys, or when the signature does not match that key. Returns VERIFIED only
     * on a match.
     */
    public SignatureVerdict verify(KeyPair keyPair, SecretKey secretKey, Map<String,
            PublicKey> allPublicKeys) {
        if (signature == null || !tryDecrypt(keyPair, secretKey)) {
            return SignatureVerdict.INVALID;
        }

        byte[] bytesToCheck = encodeForSigning();
        if (bytesToCheck == null) {
            return SignatureVerdict.INVALID;
        }
        // The signer key comes from the caller's map, keyed by the writerId found inside the
        // decrypted metadata, not from the header's own publicKeys list.
        PublicKey key = allPublicKeys == null ? null : allPublicKeys.get(meta.getWriterId());

        if (key == null) {
            return SignatureVerdict.UNKNOWN_SIGNER;
        }

        return RsaCrypto.verifySignature(key, signature, bytesToCheck) ? SignatureVerdict.VERIFIED :
                SignatureVerdict.UNKNOWN_SIGNER;
    }

    /**
     * Needs meta decrypted beforehand. It finds the writer's position in recipients and checks the
     * signature with the public key at that index. For example, with recipients [a, b] and writer
     * b it uses publicKeys.get(1) and reports that key's fingerprint. A writer not among the
     * recipients gives index -1 and the not-signed message.
     */
    public String describe() {
        if (meta == null || meta.getRecipients() == null || publicKeys == null) {
            return "not decrypted";
        }
        String writer = meta.getWriterId();
        int writerIndex = meta.getRecipients().indexOf(writer);
        PublicKey listed = (writerIndex >= 0 && writerIndex < publicKeys.size())
                ? publicKeys.get(writerIndex) : null;
        byte[] bytesToCheck = encodeForSigning();
        if (listed == null || bytesToCheck == null
                || !RsaCrypto.verifySignature(listed, signature, bytesToCheck)) {
            return "writer " + writer + ", not signed by its listed key (corrupted or tampered object)";
        }
        return "writer " + writer + ", signed by its listed key with SHA-256 fingerprint "
                + fingerprint(listed);
    }

    /**
     * Returns the lowercase hex of a SHA-256 digest of the key's encoded form, which is 64
     * characters, or the text unavailable if the runtime lacks SHA-256.
     */
    private static String fingerprint(PublicKey key) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            return "unavailable";
        }
    }

    /**
     * With a key pair, it looks up the pair's public key in publicKeys by equals and RSA-decrypts
     * the wrapped key at that index. Without a pair it uses the given secretKey, and with neither
     * it fails. It then replaces meta with a fresh Metadata read from the AES-decrypted
     * ciphertext. The listed exceptions are printed and reported as false, which can leave meta
     * empty or partly filled.
     */
    private boolean tryDecrypt(KeyPair keyPair, SecretKey secretKey) {
        try {

            if (keyPair != null) {
                if (publicKeys == null || wrappedKeys == null) {
                    return false;
                }
                int idx = publicKeys.indexOf(keyPair.getPublic());
                // The bound check covers key lists of unequal length read from a stream.
                if (idx == -1 || idx >= wrappedKeys.size()) {
                    return false;
                }
                // unwrap the content key with our private key
                var bytes = RsaCrypto.decryptOaepSha256(keyPair.getPrivate(), wrappedKeys.get(idx));
                this.secretKey = AesEncryption.aesKeyFromRawBytes(bytes);
            } else if (secretKey != null) {
                this.secretKey = secretKey;
            } else {
                return false;
            }

            // A fresh Metadata is needed because readExternal fills fields in place; its blob
            // fields start as empty CompressedObject instances.
            meta = new Metadata();

            var bytes = encryptedMeta;

            bytes = AesEncryption.decrypt(this.secretKey, bytes);

            ByteArrayInputStream decodeBytes = new ByteArrayInputStream(bytes);
            ObjectInputStream decodeStream = new ObjectInputStream(decodeBytes);
            meta.readExternal(decodeStream);

            return true;
        } catch (IOException | ClassNotFoundException | InvalidKeyException | AesEncryption.DecryptionException e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Metadata is only ever stored inside encryptedMeta. Its writeExternal and readExternal define
     * that byte layout, so both must change together and keep the same field order.
     */
    private static class Metadata implements Externalizable {

        private long timestamp;

        private String writerId;
        private List<String> recipients;

        private long expiry;

        private List<String> tags;

        private Map<String, SecretKey> keys;

        private byte[] nonce;
        private byte[] salt;

        /**
         * Blobs start as empty instances so readExternal can call readExternal on them directly;
         * the setters replace them when writing.
         */
        private CompressedObject firstBlob = new CompressedObject();
        private CompressedObject secondBlob = new CompressedObject();
        private byte[] index;
        private CompressedObject thirdBlob = new CompressedObject();
        private CompressedObject fourthBlob = new CompressedObject();
        private CompressedObject fifthBlob = new CompressedObject();

        public Metadata() { }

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
            // Rejected when null because writeExternal writes it with writeUTF and has no null
            // marker for it.
            this.writerId = Objects.requireNonNull(writerId, "writerId");
        }

        public List<String> getRecipients() {
            return recipients;
        }

        public void setRecipients(List<String> recipients) {
            this.recipients = recipients;
        }

        public long getExpiry() {
            return expiry;
        }

        public void setExpiry(long expiry) {
            this.expiry = expiry;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public Map<String, SecretKey> getKeys() {
            return keys;
        }

        public void setKeys(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        public byte[] getNonce() {
            return nonce;
        }

        public byte[] getSalt()
        {
            return salt;
        }

        public void setNonce(byte[] nonce) {
            this.nonce = nonce;
        }

        public void setSalt(byte[] salt)
        {
            this.salt = salt;
        }

        public CompressedObject getFirstBlob() {
            return firstBlob;
        }

        public CompressedObject getSecondBlob() {
            return secondBlob;
        }

        public void setFirstBlob(CompressedObject blob) {
            this.firstBlob = Objects.requireNonNull(blob);
        }

        public void setSecondBlob(CompressedObject blob) {
            this.secondBlob = Objects.requireNonNull(blob);
        }

        public byte[] getIndex() {
            return index;
        }

        public void setIndex(byte[] index) {
            this.index = index;
        }

        public CompressedObject getThirdBlob() {
            return thirdBlob;
        }

        public void setThirdBlob(CompressedObject thirdBlob) { this.thirdBlob = thirdBlob; }

        public CompressedObject getFourthBlob() {
            return fourthBlob;
        }

        public void setFourthBlob(CompressedObject fourthBlob) { this.fourthBlob = fourthBlob; }

        public CompressedObject getFifthBlob() {
            return fifthBlob;
        }

        public void setFifthBlob(CompressedObject fifthBlob) { this.fifthBlob = fifthBlob; }


        /**
         * Layout: timestamp, writerId, recipients, expiry, tags, keys, nonce, salt, the first and
         * second blob, index, then the third to fifth blob. Lists, maps and arrays are prefixed
         * with their size, or -1 for null, so null and empty stay distinct. For example, tags [x,
         * y] become int 2, UTF x, UTF y. writeUTF caps each string at 65535 encoded bytes.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {

            out.writeLong(timestamp);
            out.writeUTF(writerId);

            if (recipients == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(recipients.size());
                for (var recipient : recipients) {
                    out.writeUTF(recipient);
                }
            }

            out.writeLong(expiry);

            if (tags == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(tags.size());
                for (var tag : tags) {
                    out.writeUTF(tag);
                }
            }
            if (keys == null) {
                out.writeInt(-1);
            } else {
                // Each entry is written as recipient name, raw key length, then raw key bytes, in
                // the map's iteration order.
                out.writeInt(keys.size());
                for (var key : keys.entrySet()) {
                    out.writeUTF(key.getKey());
                    var keyBytes = AesEncryption.getKeyBytes(key.getValue());
                    out.writeInt(keyBytes.length);
                    CommonUtils.writeBytes(out, keyBytes);
                }
            }



            if (nonce == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(nonce.length);
                CommonUtils.writeBytes(out, nonce);
            }

            if (salt == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(salt.length);
                CommonUtils.writeBytes(out, salt);
            }

            firstBlob.writeExternal(out);
            secondBlob.writeExternal(out);
            if (index == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(index.length);
                CommonUtils.writeBytes(out, index);
            }

            thirdBlob.writeExternal(out);
            fourthBlob.writeExternal(out);
            fifthBlob.writeExternal(out);
        }

        /**
         * Reads in exactly the order writeExternal writes; any negative count restores null rather
         * than an empty collection.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

            timestamp = in.readLong();
            writerId = in.readUTF();

            int length = in.readInt();
            if (length < 0) {
                recipients = null;
            } else {
                recipients = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    recipients.add(in.readUTF());
                }
            }

            expiry = in.readLong();

            length = in.readInt();
            if (length < 0) {
                tags = null;
            } else {
                tags = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    tags.add(in.readUTF());
                }
            }

            length = in.readInt();
            if (length < 0) {
                keys = null;
            } else {
                // A linked map keeps the entries in the order they were written.
                keys = Maps.newLinkedHashMapWithExpectedSize(length);
                for (int i = 0; i < length; i++) {
                    String recipient = in.readUTF();
                    // The key length is taken straight from the stream and sizes the array before
                    // the bytes are read.
                    byte[] keyBytes = new byte[in.readInt()];
                    CommonUtils.readFully(in, keyBytes);
                    SecretKey key = AesEncryption.aesKeyFromBytes(keyBytes);
                    keys.put(recipient, key);
                }
            }

            length = in.readInt();
            if (length < 0) {
                nonce = null;
            } else {
                nonce = new byte[length];
                CommonUtils.readFully(in, nonce);
            }

            length = in.readInt();
            if (length < 0) {
                salt = null;
            } else {
                salt = new byte[length];
                CommonUtils.readFully(in, salt);
            }

            firstBlob.readExternal(in);
            secondBlob.readExternal(in);
            length = in.readInt();

            if (length < 0) {
                index = null;
            } else {
                index = new byte[length];
                CommonUtils.readFully(in, index);
            }

            thirdBlob.readExternal(in);
            fourthBlob.readExternal(in);
            fifthBlob.readExternal(in);
        }
    }

    /**
     * Writes formatVersion, then the same three parts as encodeForSigning, then the signature with
     * -1 for null. The plain meta and secretKey are never written.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(formatVersion);
        if (encryptedMeta == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(encryptedMeta.length);
            CommonUtils.writeBytes(out, encryptedMeta);
        }

        if (publicKeys == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(publicKeys.size());
            for (var key : publicKeys) {
                out.writeObject(key);
            }
        }

        if (wrappedKeys == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(wrappedKeys.size());
            for (var key : wrappedKeys) {
                out.writeInt(key.length);
                CommonUtils.writeBytes(out, key);
            }
        }

        if (signature == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(signature.length);
            CommonUtils.writeBytes(out, signature);
        }
    }

    /**
     * For example, version 3 sets tooOld, 5 sets tooNew, and 4 reads the fields. In both flagged
     * cases the rest of the stream is left unread.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // only the current format version is parsed; others are just flagged
        int header = in.readInt();
        if (header < formatVersion)
        {
            tooOld = true;
        }
        else if (header > formatVersion)
        {
            tooNew = true;
        }
        else {
            readFields(in);
        }

    }

    /**
     * Mirrors writeExternal after the version. A -1 count leaves the field null, which is what
     * writeExternal wrote for null. Counts and lengths come straight from the stream.
     */
    private void readFields(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int length = in.readInt();
        if (length >= 0) {
            encryptedMeta = new byte[length];
            CommonUtils.readFully(in, encryptedMeta);
        }

        length = in.readInt();
        if (length >= 0) {
            publicKeys = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Which classes readObject may create is limited by the filter that fromBytes
                // installs.
                publicKeys.add((PublicKey) in.readObject());
            }
        }

        length = in.readInt();

        if (length >= 0) {
            wrappedKeys = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                byte[] key = new byte[in.readInt()];
                CommonUtils.readFully(in, key);
                wrappedKeys.add(key);
            }
        }

        length = in.readInt();
        if (length >= 0) {
            signature = new byte[length];
            CommonUtils.readFully(in, signature);
        }
    }

    /**
     * Closes the object stream before toByteArray so its buffered bytes reach out; returns null on
     * IOException.
     */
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
     * The result holds only the encrypted fields and the signature, or just a tooOld or tooNew
     * flag; verify must run before the metadata getters. Returns null on stream or class errors.
     */
    public static ObjectHeader2 fromBytes(byte[] data) {
        try {
            ObjectHeader2 header = new ObjectHeader2();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(in);
            // the only objects here are the RSA public keys, written as KeyRep and read back as RSAPublicKeyImpl
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;sun.security.rsa.RSAPublicKeyImpl;!*"));
            header.readExternal(ois);

            CommonUtils.closeQuietly((Closeable) in);
            CommonUtils.closeQuietly((Closeable) ois);
            return header;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
        return null;
    }
}
