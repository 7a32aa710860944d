package io.zalnetia.objectStorage.client;

import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * The contents of a volume's metadata object, as uploaded and downloaded: a counter, a name list,
 * a key map and eight binary sections, in that order, plus the optional next inode number that is
 * stored in its own object. Each metadata format names the slots its own way, so every slot has
 * several getters:
 * <ol start="0">
 * <li>counter: revision, expiry, size, timestamp, high-water mark, last inode number</li>
 * <li>names: reader ids, tags, paths, path parts</li>
 * <li>keys: secret keys, keys, file keys</li>
 * <li>live fragments (primary access / first blob / primary blob)</li>
 * <li>trash fragments (secondary access / second blob / secondary blob)</li>
 * <li>live root (sealed header / nonce)</li>
 * <li>trash root (sealed body / salt)</li>
 * <li>cleaner state (trailer / index / check value / checksum)</li>
 * <li>immutability data (tertiary access / third blob / tertiary blob)</li>
 * <li>timestamp snapshot (quaternary access / fourth blob / quaternary blob)</li>
 * <li>GC data (quinary access / fifth blob)</li>
 * </ol>
 * The signer lists (writer ids, recipients, key names) are not part of it: they are filled in when
 * an object is signed. Arrays and collections are kept by reference.
 */
public final class MetadataSnapshot {

    private final long counter;
    private final List<String> names;
    private final Map<String, SecretKey> keys;
    private final byte[][] sections;
    private final Long nextInodeNumber;

    public MetadataSnapshot(long counter, List<String> names, Map<String, SecretKey> keys, byte[] liveFragments, byte[] trashFragments,
                         byte[] liveRoot, byte[] trashRoot, byte[] cleaner, byte[] immutability, byte[] snapshot, byte[] gcData) {
        this(counter, names, keys, new byte[][]{liveFragments, trashFragments, liveRoot, trashRoot, cleaner, immutability, snapshot, gcData}, null);
    }

    private MetadataSnapshot(long counter, List<String> names, Map<String, SecretKey> keys, byte[][] sections, Long nextInodeNumber) {
        this.counter = counter;
        this.names = names;
        this.keys = keys;
        this.sections = sections;
        this.nextInodeNumber = nextInodeNumber;
    }

    /**
     * A copy carrying the next inode number (null for none).
     */
    public MetadataSnapshot withSequence(Long nextInodeNumber) {
        return new MetadataSnapshot(counter, names, keys, sections, nextInodeNumber);
    }

    public MetadataSnapshot withLockTime(Long nextInodeNumber) {
        return withSequence(nextInodeNumber);
    }

    public Long getNextInodeNumber() {
        return nextInodeNumber;
    }

    public Long getOptionalHighWaterMark() {
        return nextInodeNumber;
    }

    // slot 0

    public long getRevision() {
        return counter;
    }

    public long getExpiry() {
        return counter;
    }

    public long getSize() {
        return counter;
    }

    public long getTimestamp() {
        return counter;
    }

    public long getHighWaterMark() {
        return counter;
    }

    public long getLastInodeNumber() {
        return counter;
    }

    // slot 1

    public List<String> getReaderIds() {
        return names;
    }

    public List<String> getTags() {
        return names;
    }

    public List<String> getPaths() {
        return names;
    }

    public List<String> getPathParts() {
        return names;
    }

    // signer lists, filled in at signing

    public List<String> getWriterIds() {
        return List.of();
    }

    public List<String> getRecipients() {
        return List.of();
    }

    public List<String> getKeyNames() {
        return List.of();
    }

    // slot 2

    public Map<String, SecretKey> getSecretKeys() {
        return keys;
    }

    public Map<String, SecretKey> getKeys() {
        return keys;
    }

    public Map<String, SecretKey> getFileKeys() {
        return keys;
    }

    // slot 3

    public byte[] getPrimaryAccess() {
        return sections[0];
    }

    public byte[] getFirstBlob() {
        return sections[0];
    }

    public byte[] getPrimaryBlob() {
        return sections[0];
    }

    public byte[] getLiveFragmentsData() {
        return sections[0];
    }

    public byte[] getLiveFragments() {
        return sections[0];
    }

    public byte[] getLiveTree() {
        return sections[0];
    }

    // slot 4

    public byte[] getSecondaryAccess() {
        return sections[1];
    }

    public byte[] getSecondBlob() {
        return sections[1];
    }

    public byte[] getSecondaryBlob() {
        return sections[1];
    }

    public byte[] getTrashFragmentsData() {
        return sections[1];
    }

    public byte[] getTrashFragments() {
        return sections[1];
    }

    // slot 5

    public byte[] getSealedHeader() {
        return sections[2];
    }

    public byte[] getNonce() {
        return sections[2];
    }

    public byte[] getLiveRoot() {
        return sections[2];
    }

    public byte[] getRootNode() {
        return sections[2];
    }

    // slot 6

    public byte[] getSealedBody() {
        return sections[3];
    }

    public byte[] getSalt() {
        return sections[3];
    }

    public byte[] getTrashRoot() {
        return sections[3];
    }

    // slot 7

    public byte[] getTrailer() {
        return sections[4];
    }

    public byte[] getIndex() {
        return sections[4];
    }

    public byte[] getCheckValue() {
        return sections[4];
    }

    public byte[] getChecksum() {
        return sections[4];
    }

    public byte[] getCloudCleaner() {
        return sections[4];
    }

    public byte[] getGarbageCollector() {
        return sections[4];
    }

    // slot 8

    public byte[] getTertiaryAccess() {
        return sections[5];
    }

    public byte[] getThirdBlob() {
        return sections[5];
    }

    public byte[] getTertiaryBlob() {
        return sections[5];
    }

    // slot 9

    public byte[] getQuaternaryAccess() {
        return sections[6];
    }

    public byte[] getFourthBlob() {
        return sections[6];
    }

    public byte[] getQuaternaryBlob() {
        return sections[6];
    }

    public byte[] getSnapshot() {
        return sections[6];
    }

    // slot 10

    public byte[] getQuinaryAccess() {
        return sections[7];
    }

    public byte[] getFifthBlob() {
        return sections[7];
    }

    public byte[] getGcData() {
        return sections[7];
    }
}
