/*
 * Reads and writes the version-0 form of the same sealed envelope: encrypted metadata, one wrapped
 * secret key for each recipient public key, and a signature over both. Unlike the newer format,
 * the secret key is Base64-encoded and turned into UTF-8 bytes before RSA encryption with
 * RsaCrypto.encrypt. The metadata holds owner, zone, object name, a fixed-length list of path
 * parts, key names and Reed-Solomon parameters. Writers construct it, fill path parts and
 * Reed-Solomon info, then call sealFor and toBytes. Readers call fromBytes and then an unlock
 * method before reading metadata.
 */
package io.zalnetia.objectStorage.cloudObjects;

import static io.zalnetia.common.util.CommonUtils.closeQuietly;
import static io.zalnetia.common.util.CommonUtils.readFully;
import static io.zalnetia.common.util.CommonUtils.writeBytes;

import io.zalnetia.Base64Codec;
import io.zalnetia.objectStorage.ec.old.OldReedSolInfo;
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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

import jec.ReedSolInfo;

public class LegacyCloudObject implements Externalizable
{
	/**
	 * readExternal's switch reads the fields only for this number; every other stored value,
	 * higher or lower, sets futureVersion.
	 */
	private static final int VERSION = 0;

	/**
	 * Turns the Base64 text of the secret key into bytes before RSA encryption, and back after
	 * decryption.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;

	private LegacyMetadata metadata;
	private byte[] encryptedMetadata;

	private List<PublicKey> recipientKeys;
	private List<byte[]> wrappedKeys;

	private byte[] signature;

	private SecretKey secretKey;

	/**
	 * True for any stored version other than 0, in which case no other field was read.
	 */
	private boolean futureVersion = false;

	public LegacyCloudObject()
	{
	}

	/**
	 * Pre-fills the path list with pathLength empty strings so addPathPart can set entries by
	 * index in any order.
	 */
	public LegacyCloudObject(String owner, String zone, String objectName, int pathLength)
	{
		this.metadata = new LegacyMetadata(pathLength);
		this.metadata.setOwner(owner);
		this.metadata.setZone(zone);
		this.metadata.setObjectName(objectName);
	}

	public boolean isFutureVersion()
	{
		return futureVersion;
	}

	public List<PublicKey> getRecipientKeys()
	{
		return recipientKeys;
	}

	public List<byte[]> getWrappedKeys()
	{
		return wrappedKeys;
	}

	public String getOwner()
	{
		return metadata.getOwner();
	}

	public String getZone()
	{
		return metadata.getZone();
	}

	public String getObjectName()
	{
		return metadata.getObjectName();
	}

	/**
	 * Parses the object name as a decimal long, so "42" gives 42; a non-numeric name makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public long getObjectNumber()
	{
		return Long.valueOf(metadata.getObjectName());
	}

	public OldReedSolInfo getReedSolInfo()
	{
		return metadata.getReedSolInfo();
	}

	public String getPathPart(int i)
	{
		return metadata.getPathPart(i);
	}

	public SecretKey getSecretKey()
	{
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey)
	{
		this.secretKey = secretKey;
	}

	public List<String> getKeyNames()
	{
		return metadata.getKeyNames();
	}

	/**
	 * Same sequence as the newer format: encrypt and wrap first, then sign bytes that include the
	 * results. Unlock succeeds only if publicKeys maps the owner's name to keyPair's public key.
	 * Metadata changes made after this call do not reach encryptedMetadata, so path parts and
	 * Reed-Solomon info must be set before it.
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

			// Length-prefixed like writeExternal but without version and signature; -1 marks a
			// null field, and unlock recomputes these bytes from the fields read back.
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

			// The object stream is closed first so its buffered bytes are flushed into out before
			// toByteArray.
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
	 * Builds the parallel lists in publicKeys' iteration order, index i holding the recipient key,
	 * its wrapped secret and its name. The key names then go into the metadata, which is
	 * serialized and AES-encrypted.
	 */
	private void encryptFor(SecretKey secretKey, Map<String, PublicKey> publicKeys)
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		recipientKeys = new ArrayList<PublicKey>();
		wrappedKeys = new ArrayList<byte[]>();
		List<String> keyNames = new ArrayList<String>();

		Set<Entry<String, PublicKey>> entrySet = publicKeys.entrySet();

		// Computed once for all recipients: the key's encoded bytes become Base64 text, and that
		// text's UTF-8 bytes are what RSA encrypts.
		byte[] secretKeyBytes = Base64Codec.encodeBase64(secretKey.getEncoded()).getBytes(CHARSET);

		for (Entry<String, PublicKey> entry : entrySet)
		{
			byte[] encryptedSecretBytes = RsaCrypto.encrypt(entry.getValue(), secretKeyBytes);
			recipientKeys.add(entry.getValue());
			wrappedKeys.add(encryptedSecretBytes);
			keyNames.add(entry.getKey());
		}

		metadata.setKeyNames(keyNames);

		ByteArrayOutputStream out;

		try
		{
			out = new ByteArrayOutputStream();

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

	public boolean isAuthorized(Map<String, PublicKey> publicKeys)
	{
		if (publicKeys == null || metadata == null || metadata.getKeyNames() == null)
		{
			return false;
		}

		int index = metadata.getKeyNames().indexOf(this.metadata.owner);

		if (index < 0 || index >= recipientKeys.size())
		{
			return false;
		}

		PublicKey pk = publicKeys.get(this.metadata.owner);
		return pk != null && pk.equals(recipientKeys.get(index));
	}

	/**
	 * A key pair is matched by equals in recipientKeys and its wrapped key unwrapped; a secret is
	 * used as given. The metadata is then decrypted, parsed and checked against the owner's
	 * recipient key. Any caught exception gives false, and secretKey and metadata stay set after a
	 * failed signature check.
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

				// Reverses encryptFor's encoding: RSA-decrypt, read the bytes as UTF-8 text,
				// Base64-decode it, and rebuild the AES key from the raw bytes.
				byte[] bytes = RsaCrypto.decrypt(keyPair.getPrivate(), wrappedKeys.get(index));

				String str = new String(bytes, CHARSET);

				this.secretKey = AesEncryption.aesKeyFromRawBytes(Base64Codec.decodeBase64(str));
			}
			else
			{
				this.secretKey = secretKey;
			}

			// Replaced before decryption, so a failed decrypt or parse leaves an empty
			// LegacyMetadata in place of the earlier one.
			metadata = new LegacyMetadata();

			ByteArrayInputStream in = new ByteArrayInputStream(AesEncryption.decrypt(this.secretKey, encryptedMetadata));
			ObjectInputStream ois = new ObjectInputStream(in);
			// the only object in the metadata is its jec.ReedSolInfo
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("jec.ReedSolInfo;!*"));

			metadata.readExternal(ois);

			// The signer must be the owner: the recipient key at the owner's position in the
			// decrypted key names verifies the signature.
			int index = metadata.getKeyNames().indexOf(this.metadata.owner);

			if (index < 0 || recipientKeys.get(index) == null)
			{
				return false;
			}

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

	public void setReedSolInfo(OldReedSolInfo reedSolInfo)
	{
		metadata.setReedSolInfo(reedSolInfo);
	}

	/**
	 * partNumber must lie in 0 to pathLength - 1, since List.set throws IndexOutOfBoundsException
	 * outside the pre-filled range.
	 */
	public void addPathPart(String pathPart, int partNumber)
	{
		metadata.addPathPart(pathPart, partNumber);
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		// Layout: version 0, then each field as an int count or length (-1 for null) and its
		// content, ending with the signature.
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
		switch (version)
		{
			case VERSION:
				readFields(objectInput);
				break;
			default:
				futureVersion = true;
				break;
		}
	}

	/**
	 * Mirrors writeExternal's order exactly; a negative count or length leaves that field null.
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

	/**
	 * Serializes through writeExternal, closing the stream before toByteArray so all bytes are
	 * flushed; returns null on an IOException.
	 */
	public byte[] toBytes()
	{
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
	 * Restores only the envelope; metadata stays encrypted until an unlock. A non-zero version
	 * gives an object with futureVersion set and all fields null, and either caught exception
	 * makes the result null.
	 */
	public static LegacyCloudObject fromBytes(byte[] bytes)
	{
		try
		{
			LegacyCloudObject obj = new LegacyCloudObject();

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
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An inner, non-static class, so each instance is tied to its enclosing LegacyCloudObject.
	 */
	private class LegacyMetadata implements Externalizable
	{
		private String owner;
		private String zone;
		private String objectName;
		private List<String> pathParts;
		private OldReedSolInfo reedSolInfo;
		private List<String> keyNames;

		public LegacyMetadata()
		{
		}

		public LegacyMetadata(int pathLength)
		{
			this.pathParts = new ArrayList<String>();
			for (int i = 0; i < pathLength; i++)
			{
				this.pathParts.add("");
			}
		}

		public String getOwner()
		{
			return owner;
		}

		public void setOwner(String owner)
		{
			this.owner = owner;
		}

		public String getZone()
		{
			return zone;
		}

		public void setZone(String zone)
		{
			this.zone = zone;
		}

		public String getObjectName()
		{
			return objectName;
		}

		public void setObjectName(String objectName)
		{
			this.objectName = objectName;
		}

		/**
		 * With no path list, as after reading a -1 count, it returns null instead of indexing.
		 */
		public String getPathPart(int i)
		{
			if (pathParts == null)
			{
				return null;
			}

			return pathParts.get(i);
		}

		public void addPathPart(String pathPart, int partNumber)
		{
			pathParts.set(partNumber, pathPart);
		}

		public OldReedSolInfo getReedSolInfo()
		{
			return reedSolInfo;
		}

		public void setReedSolInfo(OldReedSolInfo reedSolInfo)
		{
			this.reedSolInfo = reedSolInfo;
		}

		public List<String> getKeyNames()
		{
			return keyNames;
		}

		public void setKeyNames(List<String> keyNames)
		{
			this.keyNames = keyNames;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// objectName, owner and zone go through writeUTF, which does not accept null, so all
			// three must be set before sealing.
			out.writeUTF(objectName);
			out.writeUTF(owner);
			out.writeUTF(zone);

			// A marker int precedes the Reed-Solomon info: -1 for none, or 0 followed by a
			// jec.ReedSolInfo object built from the size, k, m and w values.
			if (reedSolInfo == null)
			{
				out.writeInt(-1);
			}
			else
			{
				ReedSolInfo rsi = new ReedSolInfo(reedSolInfo.getSize(), reedSolInfo.getK(), reedSolInfo.getM(), reedSolInfo.getW());
				out.writeInt(0);
				out.writeObject(rsi);
			}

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
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			objectName = in.readUTF();
			owner = in.readUTF();
			zone = in.readUTF();

			int reedSolVersion = in.readInt();

			// Marker 1, where OldReedSolInfo reads its own fields, is accepted though this writer
			// never emits it. Any other marker, including -1, leaves reedSolInfo untouched, which
			// on a freshly created LegacyMetadata means null.
			switch (reedSolVersion)
			{
				case 0:
					ReedSolInfo rsi = (ReedSolInfo)in.readObject();
					reedSolInfo = new OldReedSolInfo(rsi.getSize(), rsi.getK(), rsi.getM(), rsi.getW());
					break;
				case 1:
					reedSolInfo = new OldReedSolInfo();
					reedSolInfo.readExternal(in);
					break;
			}

			// A negative count restores a null path list, matching what writeExternal wrote for
			// null.
			int size = in.readInt();
			if (size >= 0)
			{
				pathParts = new ArrayList<String>(size);
				for (int i = 0; i < size; i++)
				{
					pathParts.add(in.readUTF());
				}
			}
			else
			{
				pathParts = null;
			}

			size = in.readInt();
			if (size >= 0)
			{
				keyNames = new ArrayList<String>(size);
				for (int i = 0; i < size; i++)
				{
					keyNames.add(in.readUTF());
				}
			}
			else
			{
				keyNames = null;
			}
		}
	}
}
