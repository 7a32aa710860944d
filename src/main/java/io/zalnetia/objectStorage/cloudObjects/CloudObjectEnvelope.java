/*
 * Packages an object's metadata so that only chosen recipients can read it and any reader can
 * check who wrote it. The data constructor fills a Metadata record. seal then serializes that
 * record, encrypts it with an AES file key, wraps the key with RSA-OAEP for each recipient public
 * key, and signs the encrypted parts with the owner's private key. toBytes and fromBytes move the
 * sealed form through writeExternal and readExternal. verify or decryptWith then rebuild Metadata
 * from the ciphertext and check the signature. The metadata getters such as getOwnerName work only
 * after the data constructor or an open, because metadata stays null after fromBytes.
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

/**
 * publicKeys, encryptedKeys and the recipient names inside Metadata are parallel lists: index i in
 * each one refers to the same recipient, in the iteration order of the map given to seal. For
 * example, a map yielding alice then bob gives publicKeys [kA, kB], encryptedKeys [E(kA), E(kB)]
 * and recipients ["alice", "bob"].
 */
public class CloudObjectEnvelope implements Externalizable {

    /**
     * writeExternal writes this first and readExternal compares against it; a stream carrying any
     * other value is flagged as older or newer, and its remaining fields are not read.
     */
    private static final int VERSION = 2;

    private Metadata metadata;

    /**
     * AES ciphertext of the serialized Metadata; this is the only form in which metadata is
     * written by writeExternal.
     */
    private byte[] encryptedMetadata;

    /**
     * Recipient RSA public keys, serialized as objects; openWith finds the reader's slot by equals
     * on these keys, and the owner's entry is also the signature verification key.
     */
    private List<PublicKey> publicKeys;

    /**
     * The file key's raw bytes, RSA-OAEP encrypted under the public key at the same index.
     */
    private List<byte[]> encryptedKeys;

    /**
     * Owner signature over buildSignedPayload, which covers encryptedMetadata, publicKeys and
     * encryptedKeys in their serialized form.
     */
    private byte[] signature;


    /**
     * File key recovered by openWith or given through setSecretKey; it is held in memory only and
     * writeExternal never writes it.
     */
    private SecretKey secretKey;
    /**
     * Set by readExternal when the stream's version differs from VERSION; in that case none of the
     * serialized fields is read.
     */
    private boolean newerVersion = false;
    private boolean olderVersion = false;

    public CloudObjectEnvelope() {

    }

    /**
     * Builds an unsealed envelope; nothing is encrypted until seal runs, and seal replaces the
     * recipient list copied here with the names from its own map.
     */
    public CloudObjectEnvelope(long timestamp, String owner, MetadataSnapshot cd, CompressionProtocol compressionProtocol) {
        metadata = new Metadata();
        metadata.setCreatedAt(timestamp);
        metadata.setOwner(owner);
        metadata.setSize(cd.getSize());
        metadata.setSalt(cd.getSalt());
        metadata.setRecipients(cd.getRecipients());
        metadata.setSecretKeys(cd.getSecretKeys());
        metadata.setTags(cd.getTags());
        // The four blobs are stored compressed with the given protocol; the size, salt, keys, tags
        // and check value are kept as given.
        metadata.setPrimaryBlob(new CompressedObject(cd.getPrimaryBlob(), compressionProtocol));
        metadata.setSecondaryBlob(new CompressedObject(cd.getSecondaryBlob(), compressionProtocol));
        metadata.setCheckValue(cd.getCheckValue());
        metadata.setTertiaryBlob(new CompressedObject(cd.getTertiaryBlob(), compressionProtocol));
        metadata.setQuaternaryBlob(new CompressedObject(cd.getQuaternaryBlob(), compressionProtocol));

    }

    public boolean isOlderVersion() {
        return olderVersion;
    }
    public boolean isNewerVersion() {
        return newerVersion;
    }


    public long getTimestamp() {

        return metadata.getCreatedAt();
    }

    public String getOwnerName() {
        return metadata.getOwner();
    }

    public List<String> getRecipients() {
        return metadata.getRecipients();
    }

    public long getDataSize() {
        return metadata.getSize();
    }

    public List<String> getTags() {
        return metadata.getTags();
    }

    public Map<String, SecretKey> getSecretKeys() {
        return metadata.getSecretKeys();
    }

    /**
     * The data constructor never sets a nonce, so this returns null there unless decrypted
     * metadata carried one.
     */
    public byte[] getNonce() {
        return metadata.getNonce();
    }

    public byte[] getSalt() {
        return metadata.getSalt();
    }

    /**
     * Each blob getter decompresses again on every call rather than keeping the result.
     */
    public byte[] getPrimaryBlob() {
        return metadata.getPrimaryBlob().decompress();
    }

    public byte[] getSecondaryBlob() {
        return metadata.getSecondaryBlob().decompress();
    }

    public byte[] getCheckValue() {
        return metadata.getCheckValue();
    }

    public byte[] getTertiaryBlob() {
        return metadata.getTertiaryBlob().decompress();
    }

    public byte[] getQuaternaryBlob() {
        return metadata.getQuaternaryBlob().decompress();
    }

    /**
     * Returns the field itself, so changes to the list alter what buildSignedPayload produces for
     * signing and checking.
     */
    public List<PublicKey> getPublicKeys() {
        return publicKeys;
    }

    public List<byte[]> getEncryptedKeys() {
        return encryptedKeys;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Must run on an envelope from the data constructor, since it reads and rewrites metadata. The
     * order matters: encryptMetadataFor fills encryptedMetadata, publicKeys and encryptedKeys
     * before buildSignedPayload serializes them for signing. Checked crypto failures surface as
     * IllegalStateException with the cause attached.
     */
    public void seal(KeyPair ownerKeyPair, SecretKey fileKey, Map<String, PublicKey> recipients) {
        try {
            encryptMetadataFor(fileKey, recipients);
            signature = RsaCrypto.sign(ownerKeyPair.getPrivate(), buildSignedPayload());
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | BadPaddingException
                | IllegalBlockSizeException | NoSuchPaddingException e) {

            throw new IllegalStateException("Failed to seal cloud object envelope", e);
        }
    }

    /**
     * Serializes the signed content in the same length-prefixed layout that writeExternal uses for
     * its first three sections, without the version and the signature. seal and openWith both call
     * it, so a signature checks out only while these fields are unchanged between signing and
     * checking. Any change to this layout invalidates all existing signatures.
     */
    private byte[] buildSignedPayload() {


        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream dos = new ObjectOutputStream(baos);

            // A null section writes -1 and nothing else, while an empty array writes 0, so the two
            // cases produce different signed bytes.
            if (encryptedMetadata == null) {
                dos.writeInt(-1);
            } else {
                dos.writeInt(encryptedMetadata.length);
                CommonUtils.writeBytes(dos, encryptedMetadata);
            }

            if (publicKeys == null) {
                dos.writeInt(-1);
            } else {
                dos.writeInt(publicKeys.size());
                for (PublicKey pk : publicKeys) {
                    dos.writeObject(pk);
                }
            }

            if (encryptedKeys == null) {
                dos.writeInt(-1);
            } else {
                dos.writeInt(encryptedKeys.size());
                for (byte[] ek : encryptedKeys) {
                    dos.writeInt(ek.length);
                    CommonUtils.writeBytes(dos, ek);
                }
            }

            // Closing the ObjectOutputStream flushes its block-data buffer into baos; taking the
            // bytes before that would miss buffered ints and bytes.
            CommonUtils.closeQuietly(dos);
            CommonUtils.closeQuietly(baos);

            return baos.toByteArray();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the one file key once per recipient and records names, keys and wrapped keys in the
     * same pass, which keeps the three lists aligned by index.
     */
    private void encryptMetadataFor(SecretKey fileKey, Map<String, PublicKey> recipients) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        try {


            // Fresh lists on each call, so sealing again replaces the earlier recipients instead
            // of adding to them.
            publicKeys = new ArrayList<>();
            encryptedKeys = new ArrayList<>();
            List<String> recipientNames = new ArrayList<>();

            for (Map.Entry<String, PublicKey> entry : recipients.entrySet()) {
                // The raw AES key bytes are encrypted with RSA-OAEP over SHA-256; only the
                // matching private key can unwrap them in openWith.
                byte[] encryptedKey = RsaCrypto.encryptOaepSha256(entry.getValue(), AesEncryption.getKeyBytes(fileKey));

                publicKeys.add(entry.getValue());
                encryptedKeys.add(encryptedKey);
                recipientNames.add(entry.getKey());
            }

            // Recipient names are set before metadata is serialized below, so the encrypted record
            // keeps the same order as publicKeys; openWith relies on this to find the owner's key.
            metadata.setRecipients(recipientNames);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            metadata.writeExternal(oos);

            CommonUtils.closeQuietly(oos);
            CommonUtils.closeQuietly(baos);

            // The whole serialized record, recipients and blobs included, is encrypted with the
            // file key, so reading any metadata field requires that key.
            encryptedMetadata = AesEncryption.encrypt(fileKey, baos.toByteArray());

        } catch (IOException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Opens as a recipient: the public half selects the slot and the private half unwraps the file
     * key. Returns false when the key pair is not among the recipients, when decryption fails or
     * when the signature does not match.
     */
    public boolean verify(KeyPair keyPair) {
        return openWith(keyPair, null);
    }

    /**
     * Opens with a file key already known, skipping the RSA unwrap; the signature is still
     * checked.
     */
    public boolean decryptWith(SecretKey fileKey) {
        return openWith(null, fileKey);
    }

    /**
     * Checks two things: the owner named in the metadata must appear among the recipient names,
     * and the public key stored at the owner's index must equal the key the caller maps to that
     * name. If the owner is not in the list, the result is false.
     */
    public boolean verifyRecipient(Map<String, PublicKey> recipients) {
        if (recipients == null || metadata == null || metadata.getRecipients() == null) {
            return false;
        }

        // Recipient names and publicKeys share indexes, so the owner's position in the name list
        // is the position of the owner's key.
        int recipientIndex = metadata.getRecipients().indexOf(metadata.owner);
        if (recipientIndex < 0 || recipientIndex >= publicKeys.size()) {
            return false;
        }

        PublicKey key = recipients.get(metadata.owner);
        return key != null && key.equals(publicKeys.get(recipientIndex));
    }

    /**
     * A non-null keyPair takes precedence over fileKey. Both secretKey and metadata are replaced
     * before the signature check, so after a false return metadata may hold decrypted data whose
     * signature did not match.
     */
    private boolean openWith(KeyPair keyPair, SecretKey fileKey) {

        try {

            if (keyPair != null) {
                // List.indexOf compares with equals, so the caller's public key must equal the
                // stored one; it need not be the same instance.
                int idx = publicKeys.indexOf(keyPair.getPublic());

                if (idx == -1) {
                    return false;
                }

                secretKey = AesEncryption.aesKeyFromRawBytes(RsaCrypto.decryptOaepSha256(keyPair.getPrivate(), encryptedKeys.get(idx)));
            } else {
                secretKey = fileKey;
            }

            // A fresh record is read so that no field from an earlier state carries into the
            // decrypted one.
            metadata = new Metadata();
            ByteArrayInputStream bais = new ByteArrayInputStream(AesEncryption.decrypt(secretKey, encryptedMetadata));
            ObjectInputStream ois = new ObjectInputStream(bais);
            metadata.readExternal(ois);

            // The signer is taken to be the owner named in the decrypted record. If the owner was
            // not in the map given to seal, there is no matching index and the open fails here.
            // For example, recipients ["alice", "bob"] with owner "bob" give index 1, so
            // publicKeys.get(1) checks the signature.
            int recipientIdx = metadata.getRecipients().indexOf(metadata.owner);

            if (recipientIdx < 0 || publicKeys.get(recipientIdx) == null) {
                return false;
            }

            // The payload is rebuilt from the current fields, so any change to encryptedMetadata,
            // publicKeys or encryptedKeys since sealing makes this false.
            return RsaCrypto.verifySignature(publicKeys.get(recipientIdx), signature, buildSignedPayload());

        } catch (IOException | ClassNotFoundException | InvalidKeyException | AesEncryption.DecryptionException ex) {

            ex.printStackTrace();
            return false;
        }

    }

    /**
     * The layout is a version int, then four sections, each written as a length or count followed
     * by the content, or as -1 for null. For example, a 48-byte signature is written as the int 48
     * and then those 48 bytes.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(VERSION);
        if (encryptedMetadata == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(encryptedMetadata.length);
            CommonUtils.writeBytes(out, encryptedMetadata);
        }

        if (publicKeys == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(publicKeys.size());
            for (PublicKey pk : publicKeys) {
                out.writeObject(pk);
            }
        }

        if (encryptedKeys == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(encryptedKeys.size());
            for (byte[] ek : encryptedKeys) {
                out.writeInt(ek.length);
                CommonUtils.writeBytes(out, ek);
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
     * Reads the version first; on a mismatch it stops there, leaves the rest of the stream unread
     * and sets a flag that callers check through isOlderVersion or isNewerVersion.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        int envVersion = in.readInt();
        if(envVersion < VERSION){
            olderVersion=true;
        }else if(envVersion > VERSION){
            newerVersion = true;
        }else {
            readFields(in);
        }



    }

    /**
     * Mirrors writeExternal section by section; on -1 a field is left as it was, which for an
     * instance from the no-argument constructor is null.
     */
    private void readFields(ObjectInput in) throws IOException, ClassNotFoundException {
        int length = in.readInt();

        if (length >= 0) {
            encryptedMetadata = new byte[length];
            CommonUtils.readFully(in, encryptedMetadata);
        }

        length = in.readInt();
        if (length >= 0) {
            publicKeys = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                publicKeys.add((PublicKey) in.readObject());
            }
        }

        length = in.readInt();
        if (length >= 0) {
            encryptedKeys = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Each wrapped key carries its own length prefix, so keys of different sizes read
                // back intact.
                byte[] ek = new byte[in.readInt()];
                CommonUtils.readFully(in, ek);

                encryptedKeys.add(ek);
            }
        }

        length = in.readInt();
        if (length >= 0) {
            signature = new byte[length];
            CommonUtils.readFully(in, signature);
        }
    }

    /**
     * Writes through a new ObjectOutputStream, whose stream header fromBytes expects; returns null
     * if writing fails.
     */
    public byte[] toBytes(){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream dos = new ObjectOutputStream(baos);

            writeExternal(dos);

            // Closing flushes buffered data into baos before its bytes are taken.
            CommonUtils.closeQuietly(dos);
            CommonUtils.closeQuietly(baos);

            return baos.toByteArray();


        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the bytes cannot be parsed or the filter refuses a class, since both raise
     * IOException subtypes. A version mismatch still returns an envelope, with a flag set and no
     * fields read.
     */
    public static CloudObjectEnvelope fromBytes(byte[] bytes){
        try{
            CloudObjectEnvelope cop = new CloudObjectEnvelope();

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // the only objects here are the RSA public keys, written as KeyRep and read back as RSAPublicKeyImpl
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;sun.security.rsa.RSAPublicKeyImpl;!*"));

            // readExternal is called directly rather than through readObject, matching toBytes,
            // which calls writeExternal directly and so writes no class descriptor for the
            // envelope.
            cop.readExternal(ois);

            CommonUtils.closeQuietly((Closeable) bais);
            CommonUtils.closeQuietly((Closeable) ois);

            return cop;

        } catch (IOException ex) {
            return null;
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A plain record that travels only in encrypted form. writeExternal and readExternal must list
     * the same fields in the same order; a field added to one but not the other shifts every later
     * read.
     */
    private static class Metadata implements Externalizable{

        private long createdAt;

        private String owner;

        private List<String> recipients;

        private long size;

        private List<String> tags;

        private Map<String, SecretKey> secretKeys;

        private byte[] nonce;
        private byte[] salt;

        /**
         * The blobs start as empty instances because readExternal reads into the existing objects
         * instead of creating new ones.
         */
        private CompressedObject primaryBlob = new CompressedObject();

        private CompressedObject secondaryBlob = new CompressedObject();

        private byte[] checkValue;

        private CompressedObject tertiaryBlob = new CompressedObject();
        private CompressedObject quaternaryBlob = new CompressedObject();

        public Metadata(){}

        public long getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public List<String> getRecipients() {
            return recipients;
        }

        public void setRecipients(List<String> recipients) {
            this.recipients = recipients;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public Map<String, SecretKey> getSecretKeys() {
            return secretKeys;
        }

        public void setSecretKeys(Map<String, SecretKey> secretKeys) {
            this.secretKeys = secretKeys;
        }

        public byte[] getNonce() {
            return nonce;
        }

        public byte[] getSalt() {
            return salt;
        }

        public void setNonce(byte[] nonce) {
            this.nonce = nonce;
        }

        public void setSalt(byte[] salt) {
            this.salt = salt;
        }

        public CompressedObject getPrimaryBlob (){
            return primaryBlob;
        }

        public CompressedObject getSecondaryBlob() {
            return secondaryBlob;
        }

        /**
         * setPrimaryBlob and setSecondaryBlob reject null, since writeExternal calls methods on
         * these fields directly.
         */
        public void setPrimaryBlob (CompressedObject primaryBlob) {
            this.primaryBlob = Objects.requireNonNull(primaryBlob);
        }

        public void setSecondaryBlob(CompressedObject secondaryBlob) {
            this.secondaryBlob = Objects.requireNonNull(secondaryBlob);
        }

        public byte[] getCheckValue() {
            return checkValue;
        }

        public void setCheckValue(byte[] checkValue) {
            this.checkValue = checkValue;
        }
        


        public CompressedObject getTertiaryBlob() {
            return tertiaryBlob;
        }

        public void setTertiaryBlob(CompressedObject tertiaryBlob) {
            this.tertiaryBlob = tertiaryBlob;
        }

        public CompressedObject getQuaternaryBlob() {
            return quaternaryBlob;
        }

        public void setQuaternaryBlob(CompressedObject quaternaryBlob) {
            this.quaternaryBlob = quaternaryBlob;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(createdAt);

            // writeUTF does not accept null and throws for strings whose modified UTF-8 form
            // exceeds 65535 bytes, so the owner, each recipient and each tag must fit those
            // limits.
            out.writeUTF(owner);

            if (recipients == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(recipients.size());
                for (String rname : recipients) {
                    out.writeUTF(rname);
                }
            }

            out.writeLong(size);

            if (tags == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(tags.size());
                for (String tag : tags) {
                    out.writeUTF(tag);
                }
            }

            // Each entry is written as a name followed by length-prefixed raw key bytes, in the
            // map's iteration order.
            if (secretKeys == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(secretKeys.size());
                for (Map.Entry<String, SecretKey> entry : secretKeys.entrySet()) {
                    out.writeUTF(entry.getKey());
                    byte[] rawSKey = AesEncryption.getKeyBytes(entry.getValue());

                    out.writeInt(rawSKey.length);
                    CommonUtils.writeBytes(out, rawSKey);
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

            primaryBlob.writeExternal(out);

            secondaryBlob.writeExternal(out);

            if (checkValue == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(checkValue.length);
                CommonUtils.writeBytes(out, checkValue);
            }


            tertiaryBlob.writeExternal(out);

            quaternaryBlob.writeExternal(out);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int length;


            createdAt = in.readLong();

            owner = in.readUTF();

            length = in.readInt();
            if (length < 0) {
                recipients = null;
            } else {
                recipients = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    recipients.add(in.readUTF());
                }
            }

            size = in.readLong();
            length = in.readInt();
            if (length < 0) {
                tags = null;
            } else {
                tags = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    tags.add(in.readUTF());
                }
            }

            // Reading into a linked map keeps the entries in the order in which they were written.
            length = in.readInt();
            if (length < 0) {
                secretKeys = null;
            } else {
                // we want a linked hashmap to mantain entry's order
                secretKeys = Maps.newLinkedHashMapWithExpectedSize(length);
                for (int i = 0; i < length; i++) {
                    String recipient = in.readUTF();
                    byte[] rawSKey = new byte[in.readInt()];
                    CommonUtils.readFully(in, rawSKey);

                    // Rebuilds an AES key from the raw bytes that writeExternal wrote.
                    SecretKey skey = AesEncryption.aesKeyFromBytes(rawSKey);
                    secretKeys.put(recipient, skey);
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

          // The blob and check value reads follow the order of writeExternal: primary, secondary,
          // check value, tertiary, quaternary.
          primaryBlob.readExternal(in);

           secondaryBlob.readExternal(in);

            length = in.readInt();
            if (length < 0) {
                checkValue = null;
            } else {
                checkValue = new byte[length];
                CommonUtils.readFully(in, checkValue);
            }

            tertiaryBlob.readExternal(in);
            quaternaryBlob.readExternal(in);



        }
    }
}
