/*
 * Stores an object's metadata encrypted under an AES secret key, with that key wrapped by RSA-OAEP
 * with SHA-256 once for each recipient public key, and an RSA signature over the encrypted
 * metadata, the recipient keys and the wrapped keys. A writer builds the object from a snapshot,
 * calls sealFor and then toBytes. A reader calls fromBytes, which restores only the encrypted
 * fields, then unlockWithKeyPair or unlockWithSecret, which decrypts the metadata and checks the
 * signature. The metadata getters need either the three-argument constructor or an unlock first,
 * because after fromBytes the metadata field is null.
 */
package io.zalnetia.objectStorage.cloudObjects;

import static io.zalnetia.common.util.CommonUtils.closeQuietly;
import static io.zalnetia.common.util.CommonUtils.readFully;
import static io.zalnetia.common.util.CommonUtils.writeBytes;

import com.google.common.collect.Maps;

import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.AesEncryption;
import io.zalnetia.RsaCrypto;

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
import java.util.Map.Entry;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CloudObject implements Externalizable
{
	/**
	 * Written first by writeExternal; readExternal reads the remaining fields only when the stored
	 * number equals this value, and otherwise sets one of the two version flags.
	 */
	private static final int VERSION = 1;

	private Metadata metadata;
	/**
	 * The AES ciphertext of the serialized Metadata; this is the only form of the metadata that
	 * ever reaches writeExternal.
	 */
	private byte[] encryptedMetadata;

	/**
	 * recipientKeys, wrappedKeys and the metadata's key names are parallel lists: index i holds a
	 * recipient's public key, the secret key wrapped for it, and the name it was given in sealFor.
	 */
	private List<PublicKey> recipientKeys;
	private List<byte[]> wrappedKeys;

	/**
	 * Produced by sealFor over getSignedBytes and checked by unlock against the bytes recomputed
	 * from the fields as read back.
	 */
	private byte[] signature;

	/**
	 * Set by unlock (unwrapped or supplied) or by setSecretKey; it is not part of writeExternal.
	 */
	private SecretKey secretKey;

	private boolean olderVersion = false;

	private boolean newerVersion = false;

	public CloudObject()
	{
	}

	/**
	 * Copies the snapshot's fields into a new Metadata. The IV is not taken from the snapshot, so
	 * getIv returns null for an object built here, and the key names copied here are replaced when
	 * sealFor runs.
	 */
	public CloudObject(long objectId, String owner, MetadataSnapshot config)
	{
		this.metadata = new Metadata();

		this.metadata.setObjectId(objectId);
		this.metadata.setOwner(owner);

		this.metadata.setPathParts(config.getPathParts());
		this.metadata.setTimestamp(config.getTimestamp());
		this.metadata.setKeyNames(config.getKeyNames());
		this.metadata.setKeys(config.getKeys());
		this.metadata.setSalt(config.getSalt());
		this.metadata.setChecksum(config.getChecksum());
	}

	public boolean isOlderVersion()
	{
		return olderVersion;
	}

	public boolean isNewerVersion()
	{
		return newerVersion;
	}

	public long getObjectId()
	{
		return metadata.getObjectId();
	}

	public String getOwner()
	{
		return metadata.getOwner();
	}

	public List<String> getKeyNames()
	{
		return metadata.getKeyNames();
	}

	public long getTimestamp()
	{
		return metadata.getTimestamp();
	}

	public List<String> getPathParts()
	{
		return metadata.getPathParts();
	}

	public Map<String, SecretKey> getKeys()
	{
		return metadata.getKeys();
	}

	public byte[] getIv()
	{
		return metadata.getIv();
	}

	public byte[] getSalt()
	{
		return metadata.getSalt();
	}

	public byte[] getChecksum()
	{
		return metadata.getChecksum();
	}

	public List<PublicKey> getRecipientKeys()
	{
		return recipientKeys;
	}

	public List<byte[]> getWrappedKeys()
	{
		return wrappedKeys;
	}

	public SecretKey getSecretKey()
	{
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey)
	{
		this.secretKey = secretKey;
	}

	/**
	 * encryptFor must run before signing, because the signed bytes include the encrypted metadata
	 * and the wrapped keys it produces. For a later unlock to verify, publicKeys must map the
	 * owner's name to the public half of keyPair, since unlock checks the signature with the
	 * recipient key found at the owner's name. Every checked crypto exception is rethrown as
	 * IllegalStateException.
	 */
	public void sealFor(KeyPair keyPair, SecretKey secretKey, Map<String, PublicKey> publicKeys)
	{
		try
		{
			encryptFor(secretKey, publicKeys);
			signature = RsaCrypto.sign(keyPair.getPrivate(), getSignedBytes());
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalStateException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new IllegalStateException(e);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new IllegalStateException(e);
		}
		catch (BadPaddingException e)
		{
			throw new IllegalStateException(e);
		}
		catch (SignatureException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// The bytes covered by the signature: encrypted metadata, recipient keys and wrapped keys.
	private byte[] getSignedBytes()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			ObjectOutputStream stream = new ObjectOutputStream(out);

			// Same length-prefixed layout as writeExternal without the leading version and the
			// trailing signature, with -1 marking a null field; unlock recomputes these bytes from
			// the fields it read back, so both encodings must stay identical.
			if (encryptedMetadata == null)
			{
				stream.writeInt(-1);
			}
			else
			{
				stream.writeInt(encryptedMetadata.length);
				writeBytes(stream, encryptedMetadata);
			}

			if (recipientKeys == null)
			{
				stream.writeInt(-1);
			}
			else
			{
				stream.writeInt(recipientKeys.size());
				for (PublicKey pk : recipientKeys)
				{
					stream.writeObject(pk);
				}
			}

			if (wrappedKeys == null)
			{
				stream.writeInt(-1);
			}
			else
			{
				stream.writeInt(wrappedKeys.size());
				for (byte[] wrappedKey : wrappedKeys)
				{
					stream.writeInt(wrappedKey.length);
					writeBytes(stream, wrappedKey);
				}
			}

			// Closing the ObjectOutputStream flushes its block-data buffer into out, so it has to
			// happen before toByteArray or the trailing bytes would be missing.
			closeQuietly(stream);
			closeQuietly(out);

			return out.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks publicKeys in the map's iteration order and appends the key, its wrapped copy and its
	 * name at the same index. For example, a map iterating alice then bob gives recipientKeys [A,
	 * B], wrappedKeys [wrap(A), wrap(B)] and key names ["alice", "bob"]. An empty map leaves all
	 * three lists empty while the metadata is still encrypted. An IOException is printed and
	 * leaves encryptedMetadata unchanged.
	 */
	private void encryptFor(SecretKey secretKey, Map<String, PublicKey> publicKeys)
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		try
		{
			recipientKeys = new ArrayList<PublicKey>();
			wrappedKeys = new ArrayList<byte[]>();
			List<String> keyNames = new ArrayList<String>();

			Set<Entry<String, PublicKey>> entrySet = publicKeys.entrySet();

			for (Entry<String, PublicKey> entry : entrySet)
			{
				byte[] encryptedSecretBytes = RsaCrypto.encryptOaepSha256(entry.getValue(), AesEncryption.getKeyBytes(secretKey));
				recipientKeys.add(entry.getValue());
				wrappedKeys.add(encryptedSecretBytes);
				keyNames.add(entry.getKey());
			}

			// Overwrites the snapshot's names so the names stored inside the encrypted metadata
			// line up index for index with recipientKeys.
			metadata.setKeyNames(keyNames);

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			ObjectOutputStream oos = new ObjectOutputStream(out);
			metadata.writeExternal(oos);
			closeQuietly(oos);
			closeQuietly(out);

			byte[] metadataBytes = out.toByteArray();

			encryptedMetadata = AesEncryption.encrypt(secretKey, metadataBytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public boolean unlockWithKeyPair(KeyPair keyPair)
	{
		return unlock(keyPair, null);
	}

	public boolean unlockWithSecret(SecretKey secretKey)
	{
		return unlock(null, secretKey);
	}

	/**
	 * Compares the key supplied under the owner's name with the recipient key at the owner's
	 * position in the key names. For example, with names ["alice", "bob"] and owner "bob", index 1
	 * is used and publicKeys.get("bob") must equal recipientKeys[1]. It reads the plaintext
	 * metadata, so it only answers true after construction or an unlock.
	 */
	public boolean isAuthorized(Map<String, PublicKey> publicKeys)
	{
		if (publicKeys == null || metadata == null || metadata.getKeyNames() == null)
		{
			return false;
		}

		int index = metadata.getKeyNames().indexOf(this.metadata.owner);

		// Rejects an owner position that has no matching entry in recipientKeys, so a key-name
		// list longer than the recipient list does not throw.
		if (index < 0 || index >= recipientKeys.size())
		{
			return false;
		}

		PublicKey pk = publicKeys.get(this.metadata.owner);
		return pk != null && pk.equals(recipientKeys.get(index));
	}

	/**
	 * With a key pair, finds the caller's public key in recipientKeys by equals and unwraps the
	 * wrapped key at that index; with a secret, uses it as given. It then decrypts and parses the
	 * metadata and verifies the signature with the owner's recipient key. Any caught exception
	 * yields false.
	 */
	private boolean unlock(KeyPair keyPair, SecretKey secretKey)
	{
		try
		{
			if (keyPair != null)
			{
				int index = recipientKeys.indexOf(keyPair.getPublic());
				if (index == -1)
				{
					return false;
				}

				byte[] secretKeyBytes = RsaCrypto.decryptOaepSha256(keyPair.getPrivate(), wrappedKeys.get(index));

				this.secretKey = AesEncryption.aesKeyFromRawBytes(secretKeyBytes);
			}
			else
			{
				this.secretKey = secretKey;
			}

			// The old metadata is replaced before decryption, so if decryption or parsing fails
			// the object is left holding an empty Metadata rather than its previous one.
			metadata = new Metadata();

			ByteArrayInputStream in = new ByteArrayInputStream(AesEncryption.decrypt(this.secretKey, encryptedMetadata));
			ObjectInputStream ois = new ObjectInputStream(in);

			metadata.readExternal(ois);

			// The signer is taken to be the owner: the recipient key at the owner's position in
			// the decrypted key names; an owner missing from the names fails the unlock.
			int index = metadata.getKeyNames().indexOf(this.metadata.owner);

			if (index < 0 || recipientKeys.get(index) == null)
			{
				return false;
			}

			// secretKey and metadata stay set even when this returns false.
			return RsaCrypto.verifySignature(recipientKeys.get(index), signature, getSignedBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (AesEncryption.DecryptionException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		// Layout: version, then each field as an int count or length (-1 for null) followed by its
		// content; public keys go through writeObject, byte arrays through writeBytes.
		objectOutput.writeInt(VERSION);

		if (encryptedMetadata == null)
		{
			objectOutput.writeInt(-1);
		}
		else
		{
			objectOutput.writeInt(encryptedMetadata.length);
			writeBytes(objectOutput, encryptedMetadata);
		}

		if (recipientKeys == null)
		{
			objectOutput.writeInt(-1);
		}
		else
		{
			objectOutput.writeInt(recipientKeys.size());
			for (PublicKey pk : recipientKeys)
			{
				objectOutput.writeObject(pk);
			}
		}

		if (wrappedKeys == null)
		{
			objectOutput.writeInt(-1);
		}
		else
		{
			objectOutput.writeInt(wrappedKeys.size());
			for (byte[] wrappedKey : wrappedKeys)
			{
				objectOutput.writeInt(wrappedKey.length);
				writeBytes(objectOutput, wrappedKey);
			}
		}

		if (signature == null)
		{
			objectOutput.writeInt(-1);
		}
		else
		{
			objectOutput.writeInt(signature.length);
			writeBytes(objectOutput, signature);
		}
	}

	@Override
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
	{
		int version = objectInput.readInt();

		// Other versions are only flagged; their fields are not read.
		if (version < VERSION)
		{
			olderVersion = true;
		}
		else if (version > VERSION)
		{
			newerVersion = true;
		}
		else
		{
			readFields(objectInput);
		}
	}

	/**
	 * Reads in exactly the order writeExternal wrote; a negative count or length leaves that field
	 * null.
	 */
	private void readFields(ObjectInput objectInput) throws IOException, ClassNotFoundException
	{
		int length;

		length = objectInput.readInt();
		if (length >= 0)
		{
			encryptedMetadata = new byte[length];
			readFully(objectInput, encryptedMetadata);
		}

		int count;

		count = objectInput.readInt();
		if (count >= 0)
		{
			recipientKeys = new ArrayList<PublicKey>(count);
			for (int i = 0; i < count; i++)
			{
				recipientKeys.add((PublicKey)objectInput.readObject());
			}
		}

		count = objectInput.readInt();
		if (count >= 0)
		{
			wrappedKeys = new ArrayList<byte[]>(count);
			for (int i = 0; i < count; i++)
			{
				byte[] wrappedKey = new byte[objectInput.readInt()];
				readFully(objectInput, wrappedKey);
				wrappedKeys.add(wrappedKey);
			}
		}

		length = objectInput.readInt();
		if (length >= 0)
		{
			signature = new byte[length];
			readFully(objectInput, signature);
		}
	}

	public byte[] toBytes()
	{
		// toBytes wraps writeExternal in a fresh ObjectOutputStream, closing it before toByteArray
		// for the same flushing reason, and returns null on an IOException.
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			ObjectOutputStream stream = new ObjectOutputStream(out);

			writeExternal(stream);

			closeQuietly(stream);
			closeQuietly(out);

			return out.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the envelope is restored: the metadata stays encrypted until an unlock. A stream with
	 * another version gives an object with a version flag set and every field null. On an
	 * IOException or ClassNotFoundException the result is null, and the filter makes the stream
	 * refuse any class not listed.
	 */
	public static CloudObject fromBytes(byte[] bytes)
	{
		try
		{
			CloudObject obj = new CloudObject();

			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(in);
			// the only objects here are the RSA public keys, written as KeyRep and read back as RSAPublicKeyImpl
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;sun.security.rsa.RSAPublicKeyImpl;!*"));

			obj.readExternal(ois);

			closeQuietly((Closeable) in);
			closeQuietly((Closeable) ois);

			return obj;
		}
		catch (IOException e)
		{
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The plaintext payload; it is serialized only inside encryptedMetadata, never on its own.
	 */
	private static class Metadata implements Externalizable
	{
		private long objectId;
		private String owner;
		private List<String> keyNames;
		private long timestamp;
		private List<String> pathParts;
		/**
		 * Each key is written as its key bytes from AesEncryption.getKeyBytes and rebuilt on read
		 * with AesEncryption.aesKeyFromBytes.
		 */
		private Map<String, SecretKey> keys;
		private byte[] iv;
		private byte[] salt;
		private byte[] checksum;

		public Metadata()
		{
		}

		public long getObjectId()
		{
			return objectId;
		}

		public void setObjectId(long objectId)
		{
			this.objectId = objectId;
		}

		public String getOwner()
		{
			return owner;
		}

		public void setOwner(String owner)
		{
			this.owner = owner;
		}

		public List<String> getKeyNames()
		{
			return keyNames;
		}

		public void setKeyNames(List<String> keyNames)
		{
			this.keyNames = keyNames;
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		public void setTimestamp(long timestamp)
		{
			this.timestamp = timestamp;
		}

		public List<String> getPathParts()
		{
			return pathParts;
		}

		public void setPathParts(List<String> pathParts)
		{
			this.pathParts = pathParts;
		}

		public Map<String, SecretKey> getKeys()
		{
			return keys;
		}

		public void setKeys(Map<String, SecretKey> keys)
		{
			this.keys = keys;
		}

		public byte[] getIv()
		{
			return iv;
		}

		public void setIv(byte[] iv)
		{
			this.iv = iv;
		}

		public byte[] getSalt()
		{
			return salt;
		}

		public void setSalt(byte[] salt)
		{
			this.salt = salt;
		}

		public byte[] getChecksum()
		{
			return checksum;
		}

		public void setChecksum(byte[] checksum)
		{
			this.checksum = checksum;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// owner and every string in the lists are written with writeUTF, which does not accept
			// null, so owner must be set before sealing.
			out.writeLong(objectId);
			out.writeUTF(owner);

			if (keyNames == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(keyNames.size());
				for (String name : keyNames)
				{
					out.writeUTF(name);
				}
			}

			out.writeLong(timestamp);

			if (pathParts == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(pathParts.size());
				for (String part : pathParts)
				{
					out.writeUTF(part);
				}
			}

			if (keys == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(keys.size());
				for (Entry<String, SecretKey> entry : keys.entrySet())
				{
					out.writeUTF(entry.getKey());
					byte[] encoded = AesEncryption.getKeyBytes(entry.getValue());
					out.writeInt(encoded.length);
					writeBytes(out, encoded);
				}
			}

			if (iv == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(iv.length);
				writeBytes(out, iv);
			}

			if (salt == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(salt.length);
				writeBytes(out, salt);
			}

			if (checksum == null)
			{
				out.writeInt(-1);
			}
			else
			{
				out.writeInt(checksum.length);
				writeBytes(out, checksum);
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			// Must mirror writeExternal field for field: a null list comes back null, an empty one
			// comes back empty.
			objectId = in.readLong();
			owner = in.readUTF();

			int size = in.readInt();

			if (size < 0)
			{
				keyNames = null;
			}
			else
			{
				keyNames = new ArrayList<String>(size);
				for (int i = 0; i < size; i++)
				{
					keyNames.add(in.readUTF());
				}
			}

			timestamp = in.readLong();

			size = in.readInt();

			if (size < 0)
			{
				pathParts = null;
			}
			else
			{
				pathParts = new ArrayList<String>(size);
				for (int i = 0; i < size; i++)
				{
					pathParts.add(in.readUTF());
				}
			}

			size = in.readInt();

			if (size < 0)
			{
				keys = null;
			}
			else
			{
				// A linked map keeps the keys in the order they were written.
				keys = Maps.newLinkedHashMapWithExpectedSize(size);
				for (int i = 0; i < size; i++)
				{
					String key = in.readUTF();
					byte[] encoded = new byte[in.readInt()];
					readFully(in, encoded);
					SecretKey secretKey = AesEncryption.aesKeyFromBytes(encoded);
					keys.put(key, secretKey);
				}
			}

			size = in.readInt();
			if (size < 0)
			{
				iv = null;
			}
			else
			{
				iv = new byte[size];
				readFully(in, iv);
			}

			size = in.readInt();
			if (size < 0)
			{
				salt = null;
			}
			else
			{
				salt = new byte[size];
				readFully(in, salt);
			}

			size = in.readInt();
			if (size < 0)
			{
				checksum = null;
			}
			else
			{
				checksum = new byte[size];
				readFully(in, checksum);
			}
		}
	}
}
