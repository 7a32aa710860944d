/*
 * Keeps a file's version history as one list of inode versions, with the newest entry at the head.
 * It also holds the inode objects those versions refer to, a pointer to the current version, a
 * last creation time and a block version number generator. Versions enter at the head through
 * addNewVersionToHistoryPoint, at the tail through restoreInodeVersionAsOldest, or at a chosen
 * position through setHistoryPoint. They leave through remove, which also drops an inode object
 * once no version of its inode number remains. serializeToDB writes the state as a five-element
 * JSON array and build reads that same layout back, so the two must change together.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class OldFileHistory {

    public static final int SERIALIZATION_VERSION = 0;

    /**
     * Points at one entry of chronologicalOrganizedVersions; serializeToDB stores it as that
     * entry's index, so it must stay in the list for the written history to be accepted by build.
     */
    private OldInodeVersion currentVersion;
    private long lastVersionCreationTime;
    private OldBlockVersionNumberGenerator blockVersionNumberGenerator;
    /**
     * Inode objects the versions point to; an entry is added when a version brings in an inode
     * object not yet listed, and is removed by remove once no remaining version has its inode
     * number.
     */
    private ArrayList<OldInode> inodes;
    /**
     * Head inserts put new versions at index 0 and restores append at the end, so the last index
     * holds the oldest version.
     */
    private List<OldInodeVersion> chronologicalOrganizedVersions;
    /**
     * Every mutator below holds only the read lock, which is shared, so those mutators exclude a
     * holder of the write lock but not one another.
     */
    private final ReentrantReadWriteLock lockToClone = new ReentrantReadWriteLock();

    /**
     * Names the five slots of the serialized array in order; build uses only the count, rejecting
     * arrays with fewer elements.
     */
    public static String[] getFields() {
        return new String[] {
            "currentVersion",
            "ctime",
            "numGenerator",
            "inodes",
            "versions"
        };
    }

    /**
     * Creates a history holding a single, initial version of the inode.
     *
     * @param inode
     * @param ts
     * @param nodeID
     * @param actionType
     */
    public OldFileHistory(long inode, long ts, long nodeID, short actionType) {
        lastVersionCreationTime = 0L;
        blockVersionNumberGenerator = new OldBlockVersionNumberGenerator();
        final var inodeObj = new OldInode(inode, null);
        // The version and the inodes list hold the same inode object, so a change made through one
        // is visible through the other.
        currentVersion = new OldInodeVersion(inodeObj, 0L, actionType, ts, nodeID);

        inodes = new ArrayList<>(3);
        inodes.add(inodeObj);

        chronologicalOrganizedVersions = new ArrayList<>(10);
        chronologicalOrganizedVersions.add(currentVersion);
    }

    /**
     * Wraps an existing version as the only entry, resetting the inode object's data-object
     * metadata from the version's block metadata values before the history is used.
     */
    public OldFileHistory(OldInodeVersion currentVersion, long lastVersionCreationTime, OldBlockVersionNumberGenerator blockVersionNumberGenerator) {
        this.lastVersionCreationTime = lastVersionCreationTime;
        this.blockVersionNumberGenerator = blockVersionNumberGenerator;
        this.currentVersion = currentVersion;
        inodes = new ArrayList<>(3);
        inodes.add(currentVersion.getInodeObject());
        currentVersion.getInodeObject().resetAllDataObjectsMetadata(currentVersion.getBlocksMetadata().values());

        chronologicalOrganizedVersions = new ArrayList<>(10);
        chronologicalOrganizedVersions.add(currentVersion);
    }

    private OldFileHistory() {}

    OldFileHistory(
        final ArrayNode dbArray,
        final boolean checkMetadata
    ) throws ReasonFailureException, ReasonException {
        build(dbArray, checkMetadata);
    }

    public OldInodeVersion getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Returns -1 when currentVersion is not in the list, for example after remove has emptied it.
     */
    public int getCurrentVersionIndex() { return chronologicalOrganizedVersions.indexOf(currentVersion); }

    public long getLastVersionCreationTime() {
        return lastVersionCreationTime;
    }

    public int getNumOfVersions() {
        return chronologicalOrganizedVersions.size();
    }

    public void setLastVersionCreationTime(long lastVersionCreationTime) {
        this.lastVersionCreationTime = lastVersionCreationTime;
    }

    /**
     * The argument is a list position, not a version number; a position outside 0..size-1 makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public void setCurrentInodeVersion(final int version) {
        currentVersion = chronologicalOrganizedVersions.get(version);
    }

    /**
     *
     * Get an InodeVersion state
     * If version < 0 the last version is returned
     *
     * @param inodeValue
     * @param version, monotonic increasing
     *
     * @return a version of Inode or null
     */
    public OldInodeVersion getInodeVersion(long inodeValue, long version) {
        // Scans from the head, so the first match is the entry nearest the head; with version < 0
        // that is the first listed version of the inode, whatever its number.
        for (OldInodeVersion i: chronologicalOrganizedVersions) {
            if (i.getInode() == inodeValue) {
                if ((version < 0) || (i.getVersion() == version)) {
                    //entry n. 0 is the newest
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * @param inodeValue
     * @return the correct chronological sorted array of versions of Inode
     */
    public OldInodeVersion[] getInodeHistory(long inodeValue) {
        // Keeps list order, so the result runs from the head of the list to its tail.
        return chronologicalOrganizedVersions.stream().filter(inodeVersion -> inodeVersion.getInode() == inodeValue).toArray(OldInodeVersion[]::new);
    }

    /**
     * Moves an existing version, and timeIndex counts positions after the removal: moving the head
     * of [A,B,C] to 2 gives [B,C,A]. A version not in the list trips the assert when assertions
     * are enabled and otherwise leaves the list unchanged.
     */
    public void setHistoryPoint(OldInodeVersion version, int timeIndex) {
        try {
            lockToClone.readLock().lock();
            if (chronologicalOrganizedVersions.remove(version)) {
                chronologicalOrganizedVersions.add(timeIndex, version);
            } else {
                assert false;
            }
        } finally {
            lockToClone.readLock().unlock();
        }
    }

    /**
     * Add a version at the start of the versions list (currentVersion)
     *
     * @param version
     * @param appendToInodesList true if version.getInodeObject() isn't in inodes
     */
    public void addNewVersionToHistoryPoint(OldInodeVersion version, boolean appendToInodesList) {
        try {
            lockToClone.readLock().lock();
            // add the issued version at the head of the chronologicalOrganizedVersions list
            chronologicalOrganizedVersions.add(0, version);
            // The link count is incremented first; when appendToInodesList is true it is then
            // overwritten with 1, so a newly listed inode starts at one link.
            version.getInodeObject().nLinksIncrement();
            // Passing false for an inode object that is not yet listed leaves it out of inodes, so
            // neither getInode nor serializeToDB will see it.
            if (appendToInodesList) {
                OldInode i = version.getInodeObject();
                i.resetAllDataObjectsMetadata(version.getBlocksMetadata().values());
                version.getInodeObject().setNLinks(1L);
                inodes.add(i);
            }
        } finally {
            lockToClone.readLock().unlock();
        }
    }

    /** Adds the version to the Oldest point possible in time.
     * */
    public void restoreInodeVersionAsOldest(OldInodeVersion version) {
        try {
            lockToClone.readLock().lock();
            //the operation restore is the oldest possible so add the version at the end of the versions list
            chronologicalOrganizedVersions.add(version);
            version.getInodeObject().nLinksIncrement();
            // Unlike addNewVersionToHistoryPoint, membership is checked here with inodes.contains,
            // which relies on OldInode.equals; a newly listed inode gets its metadata reset and
            // its link count set to 1.
            if (!inodes.contains(version.getInodeObject())) {
                OldInode i = version.getInodeObject();
                i.resetAllDataObjectsMetadata(version.getBlocksMetadata().values());
                version.getInodeObject().setNLinks(1L);
                inodes.add(i);
            }
        } finally {
            lockToClone.readLock().unlock();
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it do not take the lock.
     */
    public List<OldInode> getAllInodes() {
        return inodes;
    }

    /**
     * Linear scan returning the first inode with that number, or null when none has it.
     */
    public OldInode getInode(long inodeValue) {
        for (OldInode i : inodes) {
            if (i.getInode() == inodeValue) {
                return i;
            }
        }
        return null;
    }

    public OldBlockVersionNumberGenerator getBlockVersionNumberGenerator() {
        return blockVersionNumberGenerator;
    }

    /**
     * Returns the position the version had before removal, or -1 when it was not in the list.
     */
    public int remove(OldInodeVersion v) {
        int timeIndex = -1;

        try {
            lockToClone.readLock().lock();
            timeIndex = chronologicalOrganizedVersions.indexOf(v);
            if (!chronologicalOrganizedVersions.remove(v)) {
                return -1;
            }

            // The flag becomes true when any remaining version has the same inode number; only
            // when none does is the inode object dropped from inodes.
            boolean inodeWasNotVersioned = false;

            for (OldInodeVersion ver: chronologicalOrganizedVersions) {
                if (ver.getInode() == v.getInode()) {
                    inodeWasNotVersioned = true;
                }
            }
            if (!inodeWasNotVersioned) {
                inodes.remove(v.getInodeObject());
            }

            //A deletion logically removes the current version, so change it
            if (currentVersion.equals(v) && !chronologicalOrganizedVersions.isEmpty()) {
                currentVersion = chronologicalOrganizedVersions.get(0);
            }
        } finally {
            lockToClone.readLock().unlock();
        }

        return timeIndex;
    }

    /**
     * Delegates to whichever version is current at call time, as last chosen by a constructor,
     * build, setCurrentInodeVersion or remove.
     */
    public void updateCurrenVersionBlocks(Map<Integer, OldDataObjectMetadata> newBlocks) {
        this.currentVersion.updateVersionBlocks(newBlocks);
    }

    /**
     * Live list, as with getAllInodes.
     */
    public List<OldInodeVersion> getVersions() {
        return chronologicalOrganizedVersions;
    }

    /**
     * Matches inode objects by reference rather than by inode number, and yields -1 when no
     * version refers to that object.
     */
    public long getMaxInodeVersion(OldInode inode) {
        return chronologicalOrganizedVersions.stream().filter(v -> v.getInodeObject() == inode)
                                .mapToLong(OldInodeVersion::getVersion)
                                .max().orElseGet(() -> -1L);
    }

    /**
     * Writes [currentIndex, lastVersionCreationTime, generator value, [inodes], [versions]], the
     * layout build reads back. The current index comes from indexOf, so a current version missing
     * from the list is written as -1, which build rejects.
     */
    public void serializeToDB(JsonGenerator gen) throws IOException {
        // serializing FileHistory.curVer
        gen.writeStartArray();
        // curVerIndex
        gen.writeNumber(chronologicalOrganizedVersions.indexOf(currentVersion));

        // lastVer
        gen.writeNumber(lastVersionCreationTime);

        // blockVersionNumberGenerator
        gen.writeNumber(blockVersionNumberGenerator.get());

        // serializing FileHistory.inodes
        gen.writeStartArray();
        {
            // Iterates a copy of the list, so changes made to the field while the loop writes do
            // not affect the iteration; the local name shadows the field.
            var inodes = new ArrayList<>(this.inodes);
            for (OldInode inode : inodes) {
                inode.serializeToJsonDB(gen);
            }
        }
        gen.writeEndArray();

        // serializing FileHistory.inodesVersion
        gen.writeStartArray();
        {
            var inodesVersions = new ArrayList<>(chronologicalOrganizedVersions);
            for (OldInodeVersion iVersion: inodesVersions) {
                iVersion.serializeToDB(gen);
            }
        }
        gen.writeEndArray();
        //serializing JA ends
        gen.writeEndArray();
    }

    /**
     * build from a JSONArray, used on db
     *
     * @param dbArray
     * @param checkMetadata
     * @throws ReasonFailureException if the array is malformed
     */
    private void build(
        final ArrayNode dbArray,
        final boolean checkMetadata
    ) throws
        ReasonFailureException,
        ReasonException
    {

        // Only the first five elements are read, so extra trailing elements are ignored.
        if (dbArray.size() < getFields().length) {
            throw new ReasonFailureException();
        }

        // -1 is the default asInt and asLong return for missing or non-numeric values, so a stored
        // value of exactly -1 is also rejected. lastVersionCreationTime is assigned before this
        // check runs.
        final var currentVerIndex = dbArray.get(0).asInt(-1);
        lastVersionCreationTime = dbArray.get(1).asLong(-1L);
        final var tmpBlockVersionNumberGeneratorValue = dbArray.get(2).asLong(-1L);

        if (
            currentVerIndex == -1 ||
            lastVersionCreationTime == -1L ||
            tmpBlockVersionNumberGeneratorValue == -1L ||
            !dbArray.get(3).isArray() ||
            !dbArray.get(4).isArray()
        ) {
            throw new ReasonFailureException();
        }

        // The generator resumes from the stored value.
        blockVersionNumberGenerator = new OldBlockVersionNumberGenerator(tmpBlockVersionNumberGeneratorValue);

        // creating inodes list
        inodes = new ArrayList<>();
        final var tmpInodesNArray = ((ArrayNode) dbArray.get(3));
        for (int inodeIndex = 0; inodeIndex < tmpInodesNArray.size(); inodeIndex++) {
            final JsonNode tmpInode = tmpInodesNArray.get(inodeIndex);
            if (tmpInode.isArray()) {
                final var i = new OldInode((ArrayNode)tmpInode);
                inodes.add(i);
            } else {
                throw new ReasonFailureException();
            }
        }

        // creating inodes versions
        chronologicalOrganizedVersions = new ArrayList<>();
        // Example: with a stored index of 3 and only entry 1 failing, skippedBeforeCurrent is 1
        // and the current version becomes list entry 2, the former entry 3. Failures after the
        // current index leave the count unchanged.
        int skippedBeforeCurrent = 0;
        final var tmpInodesVersionsNArray = ((ArrayNode) dbArray.get(4));
        for (int inodeVersionIndex = 0; inodeVersionIndex < tmpInodesVersionsNArray.size(); inodeVersionIndex++) {
            final JsonNode _inode = tmpInodesVersionsNArray.get(inodeVersionIndex);
            if (_inode.isArray()) {
                try {
                    // A version entry that throws ReasonFailureException is printed and skipped,
                    // so later entries move up one place and the stored current index is shifted
                    // to match; the current entry itself cannot be skipped.
                    final var inodeVersion = new OldInodeVersion((ArrayNode)_inode, inodes, checkMetadata);
                    chronologicalOrganizedVersions.add(inodeVersion);
                } catch (ReasonFailureException exINV) {
                    exINV.printStackTrace();
                    if (inodeVersionIndex == currentVerIndex) {
                        throw exINV;
                    }
                    if (inodeVersionIndex < currentVerIndex) {
                        skippedBeforeCurrent++;
                    }
                }
            } else {
                // A non-array version entry is not skipped like a failing one but fails the whole
                // build.
                throw new ReasonFailureException();
            }
        }

        // Rejects a stored index that points past the surviving entries, for example index 5 when
        // only four versions were stored.
        if (currentVerIndex - skippedBeforeCurrent <= chronologicalOrganizedVersions.size() - 1) {
            currentVersion = chronologicalOrganizedVersions.get(currentVerIndex - skippedBeforeCurrent);
        } else {
            throw new ReasonFailureException();
        }
    }

    @Override
    public String toString() {
        return "OldFileHistory{" + "currentVersion=" + currentVersion + ", lastVersionCreationTime=" +
               lastVersionCreationTime + ", blockVersionNumberGenerator=" + blockVersionNumberGenerator.get() + ", inodes=" +
               inodes + ", chronologicalOrganizedVersions=" + chronologicalOrganizedVersions + '}';
    }

}
