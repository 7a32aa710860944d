/*
 * Packages one block of bytes with its metadata for storage. The metadata is signed with a private
 * key, serialized and encrypted with AesEncryption under a secret key into a sealed payload, and
 * only the raw block and that sealed payload go to the stream. Writing runs construction,
 * signAndEncrypt, then writeExternal. Reading runs fromBytes or readExternal, which leave the
 * payload sealed, then decryptAndVerify, which decrypts it, rebuilds the metadata and checks the
 * signature against the public key stored inside it. A version read with the block and kept on the
 * outer object tells the inner metadata class which layout to read and which bytes were signed.
 */
package io.zalnetia.objectStorage.cloudObjects;

import io.zalnetia.AesEncryption;
import io.zalnetia.RsaCrypto;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.objectStorage.ec.EC;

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
import java.security.PrivateKey;
import java.security.SignatureException;

import javax.crypto.SecretKey;

public class SignedBlock implements Externalizable {

    /**
     * Layout versions, each adding to the one before: 1 adds the timestamp, 2 adds index and
     * checksum, 3 puts the parameters' own version ahead of the parameters. The version decides
     * which metadata fields are read back and which go into the bytes that were signed.
     */
    public static final int VERSION_0 = 0;
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;

    /**
     * Filled by the constructor, or by deserializeMetadata during decryptAndVerify; null on an
     * object just read from a stream.
     */
    private BlockMetadata metadata;
    private EC.BlockBytes block;
    /**
     * Holds, in turn, the serialized metadata and then its ciphertext; after readExternal it holds
     * the ciphertext, then the plaintext once decryptAndVerify has run.
     */
    private byte[] sealedPayload;
    /**
     * VERSION_3 for new blocks, the stream's value after readExternal; the inner BlockMetadata
     * reads this outer field to choose its layout.
     */
    private int version;

    public SignedBlock(EC.BlockBytes block, byte[] payload, int index, EC.BlockParameters parameters, byte[] public_key, byte[] tag, byte[] checksum, long timestamp) {
        this.block = block;
        this.metadata = new BlockMetadata(payload, index, parameters, tag, public_key, checksum, timestamp);
        this.version = VERSION_3;
    }

    public SignedBlock() {
        // Empty constructor for readExternal.
    }

    /**
     * Uses the metadata's parameters, so on a block from fromBytes or readExternal call
     * decryptAndVerify first.
     */
    public EC.Block toBlock() {
        return new EC.Block(metadata.getParameters(), block);
    }

    public BlockMetadata getMetadata() {
        return metadata;
    }

    public void signAndEncrypt(SecretKey key, PrivateKey sign_key) {
        // Order matters: the signature must be set before serialization so it lands in the sealed
        // bytes, and encryption then replaces the plain serialized metadata in sealedPayload.
        try {
            metadata.sign(sign_key);
            serializeMetadata();
            sealedPayload = AesEncryption.encrypt(key, sealedPayload);
        } catch (InvalidKeyException e) {
            sealedPayload = null;
            e.printStackTrace();
        } catch (SignatureException e) {
            sealedPayload = null;
            e.printStackTrace();
        } catch (IOException e) {
            sealedPayload = null;
            e.printStackTrace();
        }
    }

    public boolean decryptAndVerify(SecretKey key) {
        try {
            // Decryption overwrites sealedPayload with the plain metadata bytes, which
            // deserializeMetadata then reads from that field.
            sealedPayload = AesEncryption.decrypt(key, sealedPayload);
            deserializeMetadata();
            return metadata.verify();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (AesEncryption.DecryptionException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // False covers both a signature that does not match and any caught decryption, parsing or
        // key failure; callers cannot tell them apart from the result.
        return false;
    }

    public static SignedBlock fromBytes(byte[] bytes) {
        try {
            // Expects bytes written through an ObjectOutputStream, since the ObjectInputStream
            // constructor reads its stream header; any read failure, including an unknown version,
            // yields null instead of an exception. The result still holds its payload sealed.
            SignedBlock block = new SignedBlock();
            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream oi = new ObjectInputStream(bi);
            block.readExternal(oi);
            CommonUtils.closeQuietly((Closeable) bi);
            CommonUtils.closeQuietly((Closeable) oi);
            return block;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        version = objectInput.readInt();

        // Versions outside 0 to 3 are rejected before any length is read.
        if (version != VERSION_0 && version != VERSION_1 && version != VERSION_2 && version != VERSION_3) {
            throw new IOException();
        }

        // A negative length leaves the field null, matching the -1 that a null field is written
        // as.
        int block_len = objectInput.readInt();
        if (block_len >= 0) {
            byte[] tmp = new byte[block_len];
            CommonUtils.readFully(objectInput, tmp);
            block = new EC.SimpleBytes(tmp);
        }
        int pl_len = objectInput.readInt();
        if (pl_len >= 0) {
            sealedPayload = new byte[pl_len];
            CommonUtils.readFully(objectInput, sealedPayload);
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // Both parts must be set, so signAndEncrypt must have succeeded first.
        if (block == null || sealedPayload == null) {
            throw new IOException();
        }

        // The version is always written as VERSION_3; block length and bytes follow, then payload
        // length and bytes.
        objectOutput.writeInt(VERSION_3);
        if (block != null) {
            // readExternal reads exactly the prefixed count into SimpleBytes, so
            // block.writeExternal has to emit exactly length() bytes or the payload length that
            // follows is misread.
            objectOutput.writeInt(block.length());
            block.writeExternal(objectOutput);
        } else {
            objectOutput.writeInt(-1);
        }
        if (sealedPayload != null) {
            objectOutput.writeInt(sealedPayload.length);
            CommonUtils.writeBytes(objectOutput, sealedPayload);
        } else {
            objectOutput.writeInt(-1);
        }

        objectOutput.flush();
    }

    private void deserializeMetadata() throws ClassNotFoundException, IOException {
        // Parses sealedPayload, which must hold plaintext by now; the new BlockMetadata reads the
        // enclosing version to pick its layout.
        metadata = new BlockMetadata();
        ByteArrayInputStream bi_meta = new ByteArrayInputStream(sealedPayload);
        ObjectInputStream oi_meta = new ObjectInputStream(bi_meta);
        metadata.readExternal(oi_meta);
    }

    private void serializeMetadata() throws IOException {
        ByteArrayOutputStream bo_meta = new ByteArrayOutputStream();
        ObjectOutputStream oo_meta = new ObjectOutputStream(bo_meta);
        metadata.writeExternal(oo_meta);
        CommonUtils.closeQuietly(oo_meta);
        CommonUtils.closeQuietly(bo_meta);
        sealedPayload = bo_meta.toByteArray();
    }

    /**
     * Non-static inner class: it reads the enclosing SignedBlock's version, so each instance is
     * tied to the block that created it.
     */
    public class BlockMetadata implements Externalizable {

        private byte[] payload;
        /**
         * Index and checksum are in the layout from VERSION_2 on, timestamp from VERSION_1 on; a
         * block read at an older version keeps 0 or null in them.
         */
        private int index;
        private EC.BlockParameters parameters;
        /**
         * Holds the bytes passed to the constructor as public_key; verify decodes them with
         * RsaCrypto.decodePublicKey to check the signature.
         */
        private byte[] nonce;
        private byte[] tag;
        private byte[] checksum;
        /**
         * Null until sign runs; it is written by writeExternal but left out of both the signing
         * and the verification bytes.
         */
        private byte[] signature;
        private long timestamp;

        public BlockMetadata(byte[] payload, int index, EC.BlockParameters parameters, byte[] tag, byte[] public_key, byte[] checksum, long timestamp) {
            this.payload = payload;
            this.index = index;
            this.parameters = parameters;
            this.nonce = public_key;
            this.tag = tag;
            this.checksum = checksum;
            this.timestamp = timestamp;
        }

        public BlockMetadata() {
            // Empty constructor for readExternal.
        }

        public byte[] getPayload() {
            return payload;
        }

        public int getIndex() {
            return index;
        }

        public EC.BlockParameters getParameters() {
            return parameters;
        }

        public byte[] getNonce() {
            return nonce;
        }

        public byte[] getTag() {
            return tag;
        }

        public byte[] getChecksum() {
            return checksum;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Returns false when nonce is null or when buildVerificationBytes throws because payload,
         * nonce or tag is null; otherwise the result is RsaCrypto's check of signature against the
         * version-specific bytes.
         */
        public boolean verify() {
            if (nonce == null) {
                return false;
            }

            try {
                return RsaCrypto.verifySignature(RsaCrypto.decodePublicKey(nonce), signature, buildVerificationBytes());
            } catch (IOException e) {
                return false;
            }
        }

        public void sign(PrivateKey key) throws InvalidKeyException, SignatureException, IOException {
            signature = RsaCrypto.sign(key, buildSigningBytes());
        }

        /**
         * Always builds the VERSION_3 layout; its byte sequence must stay identical to the
         * VERSION_3 branch of buildVerificationBytes, or freshly signed blocks stop verifying.
         */
        private byte[] buildSigningBytes() throws IOException {
            // Payload, nonce and tag are checked here; parameters and checksum are dereferenced
            // below without a check, so they must be set too.
            if (payload == null || nonce == null || tag == null) {
                throw new IOException();
            }

            try {
                ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
                ObjectOutputStream output = new ObjectOutputStream(byte_out);
                output.writeInt(payload.length);
                CommonUtils.writeBytes(output, payload);
                output.writeInt(tag.length);
                CommonUtils.writeBytes(output, tag);
                output.writeInt(nonce.length);
                CommonUtils.writeBytes(output, nonce);
                parameters.version().writeExternal(output);
                parameters.writeExternal(output);
                output.writeLong(timestamp);
                output.writeInt(index);
                output.writeInt(checksum.length);
                CommonUtils.writeBytes(output, checksum);
                CommonUtils.closeQuietly(output);
                CommonUtils.closeQuietly(byte_out);
                return byte_out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }

        private byte[] buildVerificationBytes() throws IOException {
            if (payload == null || nonce == null || tag == null) {
                throw new IOException();
            }

            try {
                ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
                ObjectOutputStream output = new ObjectOutputStream(byte_out);
                output.writeInt(payload.length);
                CommonUtils.writeBytes(output, payload);
                output.writeInt(tag.length);
                CommonUtils.writeBytes(output, tag);
                output.writeInt(nonce.length);
                CommonUtils.writeBytes(output, nonce);

                // Each older version signed a shorter sequence; e.g. a VERSION_1 block verifies
                // over payload, tag, nonce, parameters and timestamp only, so its index and
                // checksum are not covered.
                if (version == VERSION_0) {
                    parameters.writeExternal(output);
                } else if (version == VERSION_1) {
                    parameters.writeExternal(output);
                    output.writeLong(timestamp);
                } else if (version == VERSION_2) {
                    parameters.writeExternal(output);
                    output.writeLong(timestamp);
                    output.writeInt(index);
                    output.writeInt(checksum.length);
                    CommonUtils.writeBytes(output, checksum);
                } else if (version == VERSION_3) {
                    parameters.version().writeExternal(output);
                    parameters.writeExternal(output);
                    output.writeLong(timestamp);
                    output.writeInt(index);
                    output.writeInt(checksum.length);
                    CommonUtils.writeBytes(output, checksum);
                }
                CommonUtils.closeQuietly(output);
                CommonUtils.closeQuietly(byte_out);
                return byte_out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void writeExternal(ObjectOutput objectOutput) throws IOException {
            // A null payload is refused; the other arrays may be null and are written as -1.
            if (payload == null) {
                throw new IOException();
            }

            if (payload != null) {
                objectOutput.writeInt(payload.length);
                CommonUtils.writeBytes(objectOutput, payload);
            } else {
                objectOutput.writeInt(-1);
            }
            if (tag != null) {
                objectOutput.writeInt(tag.length);
                CommonUtils.writeBytes(objectOutput, tag);
            } else {
                objectOutput.writeInt(-1);
            }
            if (nonce != null) {
                objectOutput.writeInt(nonce.length);
                CommonUtils.writeBytes(objectOutput, nonce);
            } else {
                objectOutput.writeInt(-1);
            }
            if (signature != null) {
                objectOutput.writeInt(signature.length);
                CommonUtils.writeBytes(objectOutput, signature);
            } else {
                objectOutput.writeInt(-1);
            }
            // Always written in the VERSION_3 form, with the parameters' version first so
            // readExternal can choose the right instance to parse them.
            if (parameters != null) {
                parameters.version().writeExternal(objectOutput);
                parameters.writeExternal(objectOutput);
            }
            objectOutput.writeLong(timestamp);
            objectOutput.writeInt(index);
            if (checksum != null) {
                objectOutput.writeInt(checksum.length);
                CommonUtils.writeBytes(objectOutput, checksum);
            } else {
                objectOutput.writeInt(-1);
            }

            objectOutput.flush();
        }

        @Override
        public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
            // Fields are read in writeExternal's order; the tail after the signature depends on
            // the enclosing version.
            int pl_len = objectInput.readInt();
            if (pl_len >= 0) {
                payload = new byte[pl_len];
                CommonUtils.readFully(objectInput, payload);
            }
            int tl_len = objectInput.readInt();
            if (tl_len >= 0) {
                tag = new byte[tl_len];
                CommonUtils.readFully(objectInput, tag);
            }
            int il_len = objectInput.readInt();
            if (il_len >= 0) {
                nonce = new byte[il_len];
                CommonUtils.readFully(objectInput, nonce);
            }
            int sl_len = objectInput.readInt();
            if (sl_len >= 0) {
                signature = new byte[sl_len];
                CommonUtils.readFully(objectInput, signature);
            }

            if (version == VERSION_0) {
                // Versions 0 to 2 carry no parameters version in the stream, so their parameters
                // are parsed with the JERASURE_V0 instance.
                parameters = EC.getInstance(EC.Version.JERASURE_V0).deserializeParameters(objectInput);
            } else if (version == VERSION_1) {
                parameters = EC.getInstance(EC.Version.JERASURE_V0).deserializeParameters(objectInput);
                timestamp = objectInput.readLong();
            } else if (version == VERSION_2) {
                parameters = EC.getInstance(EC.Version.JERASURE_V0).deserializeParameters(objectInput);
                timestamp = objectInput.readLong();
                index = objectInput.readInt();
                int checksum_len = objectInput.readInt();
                if (checksum_len >= 0) {
                    checksum = new byte[checksum_len];
                    CommonUtils.readFully(objectInput, checksum);
                }
            } else if (version == VERSION_3) {
                // VERSION_3 reads the parameters' version first and parses them with the matching
                // instance.
                parameters = EC.getInstance(EC.Version.readFrom(objectInput)).deserializeParameters(objectInput);
                timestamp = objectInput.readLong();
                index = objectInput.readInt();
                int checksum_len = objectInput.readInt();
                if (checksum_len >= 0) {
                    checksum = new byte[checksum_len];
                    CommonUtils.readFully(objectInput, checksum);
                }
            }
        }
    }
}
