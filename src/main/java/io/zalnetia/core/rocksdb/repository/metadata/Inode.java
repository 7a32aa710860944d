package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.AesEncryption;
import io.zalnetia.ReasonFailureException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

/**
 * Holds an inode number, an optional key, and the block metadata referenced by each owner. objects
 * keeps one shared BlockMetadata per key. keyIndex maps each owner's keys to its slot index.
 * primaryIndex and secondaryIndex list a key for an owner only while that owner is the block's
 * sole primary or secondary owner. Mutators take lock so these maps and the owner sets stay in
 * step.
 */
public class Inode {
	public static final int NONE = 0;

	private long inode;
	private SecretKey key;
	private final Object lock = new Object();
	// Map<BlockMetadataKey, BlockMetadata> - unique block metadata shared across all file versions
	private final Map<BlockMetadata.BlockMetadataKey, BlockMetadata> objects = new ConcurrentHashMap<>();
	// Map<RequestOwner, Map<Integer, BlockMetadata>>
	private final Map<FileVersion.RequestOwner, Map<Integer, BlockMetadata>> objectsByOwner = new ConcurrentHashMap<>();
	// Map<RequestOwner, Map<BlockMetadataKey, Integer>>
	private final Map<FileVersion.RequestOwner, Map<BlockMetadata.BlockMetadataKey, Integer>> keyIndex = new ConcurrentHashMap<>();
	// Map<RequestOwner, Map<BlockMetadataKey, Integer>>
	private final Map<FileVersion.RequestOwner, Map<BlockMetadata.BlockMetadataKey, Integer>> primaryIndex = new ConcurrentHashMap<>();
	// Map<RequestOwner, Map<BlockMetadataKey, Integer>>
	private final Map<FileVersion.RequestOwner, Map<BlockMetadata.BlockMetadataKey, Integer>> secondaryIndex = new ConcurrentHashMap<>();

	private static final String[] FIELD_NAMES = { "inode", "key" };
	public static String[] getFieldNames() {
		return FIELD_NAMES;
	}

	public Inode(long inode) {
		this.inode = inode;
	}

	public Inode(long inode, SecretKey key) {
		this.inode = inode;
		this.key = key;
	}

	public Inode(ArrayNode array) throws ReasonFailureException {
		readFrom(array);
	}

	public long getInode() {
		return inode;
	}

	public void setInode(long inode) {
		this.inode = inode;
	}

	public SecretKey getKey() {
		return key;
	}

	public void setKey(SecretKey key) {
		this.key = key;
	}

	public BlockMetadata getObject(long objectInode, short chunk) {
		return objects.get(new BlockMetadata.BlockMetadataKey(objectInode, chunk));
	}

	public Map<BlockMetadata.BlockMetadataKey, BlockMetadata> getObjects() {
		return Collections.unmodifiableMap(objects);
	}

	Map<Integer, BlockMetadata> getOwnerObjects(FileVersion fileVersion) {
		return Collections.unmodifiableMap(objectsByOwner.getOrDefault(fileVersion.getOwner(), Map.of()));
	}

	Map<Integer, BlockMetadata> getDirectChildren(FileVersion fileVersion) {
		// Return map of Integer -> BlockMetadata for "primary" references:
		// blocks referenced by this file version *and* this file version only.

		Map<Integer, BlockMetadata> children = new HashMap<>();
		Map<BlockMetadata.BlockMetadataKey, Integer> fileVersionIndex = primaryIndex.get(fileVersion.getOwner());

		if (fileVersionIndex != null) {
			for (Map.Entry<BlockMetadata.BlockMetadataKey, Integer> entry : fileVersionIndex.entrySet()) {
				BlockMetadata.BlockMetadataKey key = entry.getKey();
				int objectIndex = entry.getValue();
				BlockMetadata metadata = objects.get(key);

				if (metadata != null) {
					children.put(objectIndex, metadata);
				}
			}
		}

		return children;
	}

	Map<Integer, BlockMetadata> getLinkedChildren(FileVersion fileVersion) {
		// Return map of Integer -> BlockMetadata for "secondary" references:
		// blocks whose only secondary owner is this file version.

		Map<Integer, BlockMetadata> children = new HashMap<>();
		Map<BlockMetadata.BlockMetadataKey, Integer> fileVersionIndex = secondaryIndex.get(fileVersion.getOwner());

		if (fileVersionIndex != null) {
			for (Map.Entry<BlockMetadata.BlockMetadataKey, Integer> entry : fileVersionIndex.entrySet()) {
				BlockMetadata.BlockMetadataKey key = entry.getKey();
				int objectIndex = entry.getValue();
				BlockMetadata metadata = objects.get(key);

				if (metadata != null) {
					children.put(objectIndex, metadata);
				}
			}
		}

		return children;
	}

	BlockMetadata putObject(FileVersion fileVersion, int objectIndex, BlockMetadata metadata) {
		// Returns BlockMetadata if it replaced another BlockMetadata in the owner's map, else null
		// if the put had no effect or it had no existing value.
		synchronized(lock) {
			// putIfAbsent keeps the instance already stored for this key, so every owner shares
			// one BlockMetadata and one set of owner sets. The argument is dropped when the key is
			// already known.
			BlockMetadata stored = objects.putIfAbsent(metadata.getKey(), metadata);

			if (stored == null) {
				stored = metadata;
			}
			BlockMetadata existing = objectsByOwner.computeIfAbsent(fileVersion.getOwner(), v -> new ConcurrentHashMap<>()).put(objectIndex, stored);

			// Identity check: the same instance already at this slot means the owner sets are
			// unchanged, so re-indexing is skipped and null is returned.
			if (existing == stored) {
				return null;
			} else if (existing != null) {
				// The replaced block loses this owner before the new one is indexed. When no
				// primary owner remains, it is also purged from objects.
				unindexObject(fileVersion, existing);
			}
			indexObject(fileVersion, objectIndex, stored);
			return existing;
		}
	}

	void addObjects(FileVersion fileVersion, Map<Integer, BlockMetadata> metadataMap) {
		synchronized(lock) {
			for (Map.Entry<Integer, BlockMetadata> entry : metadataMap.entrySet()) {
				BlockMetadata metadata = entry.getValue();
				BlockMetadata.BlockMetadataKey key = metadata.getKey();

				// Only clear owner sets if the object is not yet known to this inode
				if (!objects.containsKey(key)) {
					// A block new to this inode starts with empty owner sets, so indexObject
					// counts this owner as the first and lists it in primaryIndex. A known block
					// is ignored here because putObject stores the shared instance instead.
					metadata.getPrimaryOwners().clear();
					metadata.getSecondaryOwners().clear();
				}

				putObject(fileVersion, entry.getKey(), metadata);
			}
		}
	}

	BlockMetadata removeObject(FileVersion fileVersion, int objectIndex) {
		// Returns BlockMetadata if it was present and removed, else null if the remove had no effect

		synchronized(lock) {
			// Drops only this owner's slot and ownership. The block leaves objects only when its
			// last primary owner goes.
			Map<Integer, BlockMetadata> ownerObjectsMap = objectsByOwner.get(fileVersion.getOwner());

			if (ownerObjectsMap == null) {
				return null;
			}
			BlockMetadata metadata = ownerObjectsMap.remove(objectIndex);

			if (metadata == null) {
				return null;
			}
			unindexObject(fileVersion, metadata);
			return metadata;
		}
	}

	void removeOwner(FileVersion fileVersion) {
		// Removes all index entries of this owner and updates the owner sets of its objects.
		synchronized(lock) {
			FileVersion.RequestOwner owner = fileVersion.getOwner();
			// The owner's map is detached first, then each block is unindexed. Dropping the three
			// index maps afterwards clears whatever remains for this owner.
			Map<Integer, BlockMetadata> map = objectsByOwner.remove(owner);

			if (map == null) {
				return;
			}
			for (BlockMetadata metadata : map.values()) {
				unindexObject(fileVersion, metadata);
			}
			keyIndex.remove(owner);
			primaryIndex.remove(owner);
			secondaryIndex.remove(owner);
		}
	}

	void resetOwner(FileVersion fileVersion) {
		// Keeps only this owner's objects and makes it their sole primary owner
		// (and their sole secondary owner when the version index is 0).

		synchronized(lock) {
			Map<Integer, BlockMetadata> fileVersionIndex = objectsByOwner.get(fileVersion.getOwner());

			if (fileVersionIndex == null)  {
				fileVersionIndex = Map.of();
			}
			// Keys are collected before the maps are pruned. An absent owner yields an empty set,
			// which empties objects.
			Set<BlockMetadata.BlockMetadataKey> fileVersionKeys = fileVersionIndex.values().stream()
					.map(BlockMetadata::getKey)
					.collect(Collectors.toSet());
			boolean isRootV1;

			// retainAll on a keySet view removes entries from the backing map.
			objectsByOwner.keySet().retainAll(Set.of(fileVersion.getOwner()));
			keyIndex.keySet().retainAll(Set.of(fileVersion.getOwner()));
			primaryIndex.clear();
			secondaryIndex.clear();
			isRootV1 = fileVersion.getVersionIndex() == 0L;
			objects.keySet().retainAll(fileVersionKeys);

			Map<BlockMetadata.BlockMetadataKey, Integer> primaryFileVersionIndex = new ConcurrentHashMap<>();

			for (Map.Entry<Integer, BlockMetadata> entry : fileVersionIndex.entrySet()) {
				BlockMetadata metadata = entry.getValue();

				// Owner sets are rebuilt from scratch, so every kept block is solely owned and
				// goes into primaryIndex.
				metadata.getPrimaryOwners().clear();
				metadata.getPrimaryOwners().add(fileVersion.getOwner());
				metadata.getSecondaryOwners().clear();

				if (isRootV1) {
					metadata.getSecondaryOwners().add(fileVersion.getOwner());
				}
				primaryFileVersionIndex.put(metadata.getKey(), entry.getKey());
			}
			primaryIndex.put(fileVersion.getOwner(), primaryFileVersionIndex);

			if (isRootV1) {
				// A separate copy, so later removals from one index do not alter the other.
				secondaryIndex.put(fileVersion.getOwner(), new ConcurrentHashMap<>(primaryFileVersionIndex));
			}
		}
	}

	/**
	 * Caller holds lock. Example: A adds block K and has count 1, so K goes into A's primaryIndex.
	 * B then adds K, the count becomes 2, and K leaves A's primaryIndex without entering B's. From
	 * a count of 3 on, no index lists K, so nothing changes.
	 */
	private void indexObject(FileVersion fileVersion, int index, BlockMetadata metadata) {
		FileVersion.RequestOwner fileVersionIndex = fileVersion.getOwner();
		BlockMetadata.BlockMetadataKey key = metadata.getKey();

		// Place metadata into keyIndex...
		keyIndex.computeIfAbsent(fileVersionIndex, v -> new ConcurrentHashMap<>()).put(key, index);

		// Place metadata into primaryIndex & secondaryIndex only when the owner is new to it...
		if (metadata.getPrimaryOwners().add(fileVersionIndex)) {
			int primaryOwnersCount = metadata.getPrimaryOwners().size();

			if (primaryOwnersCount == 1) {
				// This metadata has never been in the primary index before and we have the only reference to it.
				primaryIndex.computeIfAbsent(fileVersionIndex, v -> new ConcurrentHashMap<>()).put(key, index);
			} else if (primaryOwnersCount == 2) {
				// This metadata was the only primary reference of somebody else, now it has two.
				FileVersion.RequestOwner otherOwner = metadata.getPrimaryOwners().stream()
						.filter(v -> !v.equals(fileVersionIndex))
						.findFirst().orElseThrow();

				Map<BlockMetadata.BlockMetadataKey, Integer> otherIndex = primaryIndex.get(otherOwner);

				if (otherIndex != null) {
					otherIndex.remove(key);
				}
			}
		}

		// Only version index 0 gains secondary ownership here. Other versions gain it through
		// updateOwnerLinks.
		if (fileVersion.getVersionIndex() == 0L && metadata.getSecondaryOwners().add(fileVersionIndex)) {
			int secondaryOwnersCount = metadata.getSecondaryOwners().size();

			if (secondaryOwnersCount == 1) {
				// This metadata has never been in the secondary index before and we have the only reference to it.
				secondaryIndex.computeIfAbsent(fileVersionIndex, v -> new ConcurrentHashMap<>()).put(key, index);
			} else if (secondaryOwnersCount == 2) {
				// This metadata was the only secondary reference of somebody else, now it has two.
				FileVersion.RequestOwner otherOwner = metadata.getSecondaryOwners().stream()
						.filter(v -> !v.equals(fileVersionIndex))
						.findFirst().orElseThrow();

				Map<BlockMetadata.BlockMetadataKey, Integer> otherIndex = secondaryIndex.get(otherOwner);

				if (otherIndex != null) {
					otherIndex.remove(key);
				}
			}
		}
	}

	/**
	 * Caller holds lock. Reverses indexObject. When exactly one owner remains, that owner's slot
	 * from keyIndex is restored to its primary or secondary index. If keyIndex lacks the key,
	 * nothing is restored. The secondary owner count never purges a block.
	 */
	private void unindexObject(FileVersion fileVersion, BlockMetadata metadata) {
		FileVersion.RequestOwner owner = fileVersion.getOwner();
		BlockMetadata.BlockMetadataKey key = metadata.getKey();

		// Purge metadata references from indices...
		Map<BlockMetadata.BlockMetadataKey, Integer> keyIndex2 = keyIndex.get(owner);

		if (keyIndex2 != null) {
			keyIndex2.remove(key);
		}

		Map<BlockMetadata.BlockMetadataKey, Integer> primaryIndex2 = primaryIndex.get(owner);

		if (primaryIndex2 != null) {
			primaryIndex2.remove(key);
		}

		Map<BlockMetadata.BlockMetadataKey, Integer> secondaryIndex2 = secondaryIndex.get(owner);

		if (secondaryIndex2 != null) {
			secondaryIndex2.remove(key);
		}

		if (metadata.getSecondaryOwners().remove(owner)) {
			int secondaryOwners = metadata.getSecondaryOwners().size();

			if (secondaryOwners == 1) {
				FileVersion.RequestOwner otherOwner = metadata.getSecondaryOwners().iterator().next();
				Map<BlockMetadata.BlockMetadataKey, Integer> indexMap = keyIndex.getOrDefault(otherOwner, Map.of());
				Integer otherIndex = indexMap.get(key);

				if (otherIndex != null) {
					secondaryIndex.computeIfAbsent(otherOwner, v -> new ConcurrentHashMap<>()).put(key, otherIndex);
				}
			}
		}

		if (metadata.getPrimaryOwners().remove(owner)) {
			int primaryOwners = metadata.getPrimaryOwners().size();

			// Owner of the metadata was removed, and a single owner remains.
			if (primaryOwners == 1) {
				FileVersion.RequestOwner otherOwner = metadata.getPrimaryOwners().iterator().next();

				Map<BlockMetadata.BlockMetadataKey, Integer> indexMap = keyIndex.getOrDefault(otherOwner, Map.of());
				Integer otherIndex = indexMap.get(key);
				if (otherIndex != null) {
					// The remaining primary owner's keyIndex has this key, so add it to primaryIndex
					primaryIndex.computeIfAbsent(otherOwner, v -> new ConcurrentHashMap<>()).put(key, otherIndex);
				}
			} else if (primaryOwners == 0) {
				// This was the last reference to the metadata, it can be purged
				objects.remove(key);
			}
		}
	}

	/**
	 * true removes the owner from the secondary sets of its blocks, and false adds it. With no
	 * blocks, true still drops the owner's secondaryIndex.
	 */
	void updateOwnerLinks(FileVersion.RequestOwner owner, boolean untilOldestVersions) {
		// Removes (untilOldestVersions) or adds this owner as secondary owner of its objects,
		// keeping secondaryIndex in step.
		synchronized(lock) {
			Map<Integer, BlockMetadata> ownerObjectsMap = objectsByOwner.get(owner);

			if (ownerObjectsMap == null || ownerObjectsMap.isEmpty()) {
				if (untilOldestVersions) {
					secondaryIndex.remove(owner);
				}
				return;
			}

			if (untilOldestVersions) {
				secondaryIndex.remove(owner);

				for (BlockMetadata metadata : ownerObjectsMap.values()) {
					// Short-circuits, so the other owner is promoted only when this owner really
					// was secondary and exactly one other remains.
					if (metadata.getSecondaryOwners().remove(owner) && metadata.getSecondaryOwners().size() == 1) {
						FileVersion.RequestOwner otherOwner = metadata.getSecondaryOwners().iterator().next();
						Map<BlockMetadata.BlockMetadataKey, Integer> indexMap = keyIndex.getOrDefault(otherOwner, Map.of());
						Integer otherIndex = indexMap.get(metadata.getKey());

						if (otherIndex != null) {
							secondaryIndex.computeIfAbsent(otherOwner, v -> new ConcurrentHashMap<>()).put(metadata.getKey(), otherIndex);
						}
					}
				}
			} else {
				for (Map.Entry<Integer, BlockMetadata> entry : ownerObjectsMap.entrySet()) {
					int index = entry.getKey();
					BlockMetadata metadata = entry.getValue();

					if (metadata.getSecondaryOwners().add(owner)) {
						int count = metadata.getSecondaryOwners().size();

						if (count == 1) {
							secondaryIndex.computeIfAbsent(owner, v -> new ConcurrentHashMap<>())
									.put(metadata.getKey(), index);
						} else if (count == 2) {
							// The other owner is no longer the only secondary owner.
							FileVersion.RequestOwner otherOwner = metadata.getSecondaryOwners().stream()
									.filter(v -> !v.equals(owner))
									.findFirst().orElseThrow();

							Map<BlockMetadata.BlockMetadataKey, Integer> otherIndex = secondaryIndex.get(otherOwner);

							if (otherIndex != null) {
								otherIndex.remove(metadata.getKey());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public int hashCode() {
		// Identity is the inode number alone. The key and the block maps are ignored by hashCode
		// and equals.
		return Long.hashCode(inode);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Inode) && inode == ((Inode) obj).inode;
	}

	public void writeTo(JsonGenerator jsonGenerator) throws IOException {
		jsonGenerator.writeStartArray();
		jsonGenerator.writeNumber(inode);

		// Written as [inode, key], in FIELD_NAMES order. A missing key becomes JSON null, which
		// readFrom reads back as no key.
		if (key == null) {
			jsonGenerator.writeNull();
		} else {
			jsonGenerator.writeString(AesEncryption.encodeKey(key));
		}
		jsonGenerator.writeEndArray();
	}

	private void readFrom(ArrayNode array) throws ReasonFailureException {
		// Exactly two elements are required.
		if (array.size() != 2) {
			throw new ReasonFailureException();
		}
		// asLong returns -1 for non-numeric nodes, so -1 is treated as invalid and an inode of -1
		// cannot be read back.
		inode = array.get(0).asLong(-1L);

		if (inode == -1L) {
			throw new ReasonFailureException();
		}
		JsonNode keyNode = array.get(1);

		if (keyNode.isNull()) {
			return;
		}
		key = AesEncryption.aesKeyFromString(keyNode.textValue());

		// A key string that does not parse is rejected rather than left null.
		if (key == null) {
			throw new ReasonFailureException();
		}
	}

	@Override
	public String toString() {
		// Reports only whether a key is set, never the key itself.
		return "Inode [inode=" + inode + ", hasKey=" + (key != null) + ", objects=" + objects.size() + "]";
	}
}
