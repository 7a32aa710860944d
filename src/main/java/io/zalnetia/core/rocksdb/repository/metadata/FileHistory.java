/*
 * Holds a file's versions, the inodes they point to, a version counter, a ctime and which version
 * is current. promote moves a version to index 0 and makes it current, while reorderVersion and
 * moveAfterPinned keep versions whose removed time is 0 ahead of removed ones. Mutators take the
 * write lock; getters and finders take no lock. writeTo and writeSnapshot emit an array of current
 * index, ctime, counter, inodes and versions, and loadFrom reads that layout back, skipping
 * versions that fail to decode. copyShallow, fork, clone and snapshotForSerialize build histories
 * that share the same version, inode and counter objects.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.PathVersions;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.common.util.structs.ZalnetiaPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class FileHistory {
    public static final int VERSION = 0;

    private FileVersion currentVersion;
    private long ctime;
    private LongCounter numGenerator;
    private List<Inode> inodes;
    private List<FileVersion> versions;
    private ReentrantReadWriteLock lock;

    /**
     * These five names match the five top-level elements that writeTo emits; loadFrom uses their
     * count as the minimum array size.
     */
    public static String[] fieldNames() {
        return new String[] {
            "currentVersion",
            "ctime",
            "numGenerator",
            "inodes",
            "versions"
        };
    }

    /**
     * Starts a single-version history: one inode with a null origin and version 0 built from the
     * fop, ctime and size. The ctime argument goes into the version, while the history's own ctime
     * starts at 0.
     */
    public FileHistory(long inodeNum, long ctime, long size, short fop) {
        this.ctime = 0;
        numGenerator = new io.zalnetia.core.rocksdb.repository.metadata.LongCounter();
        io.zalnetia.core.rocksdb.repository.metadata.Inode inode;
        inode = new io.zalnetia.core.rocksdb.repository.metadata.Inode(inodeNum, null);
        currentVersion =
                new io.zalnetia.core.rocksdb.repository.metadata.FileVersion(
                        inode, 0, fop, ctime, size);

        inodes = new CopyOnWriteArrayList<>();
        inodes.add(inode);
        versions = new ArrayList<>(10);
        versions.add(currentVersion);

        lock = new ReentrantReadWriteLock();
    }

    /**
     * The version's inode becomes the only inode, and its ownership is reset to this version.
     */
    public FileHistory(
            io.zalnetia.core.rocksdb.repository.metadata.FileVersion currentVersion,
            long now,
            io.zalnetia.core.rocksdb.repository.metadata.LongCounter numGen) {
        this.ctime = now;
        this.numGenerator = numGen;
        this.currentVersion = currentVersion;
        inodes = new ArrayList<>(3);

        inodes.add(currentVersion.getInode());
        currentVersion.getInode().resetOwner(currentVersion);
        versions = new ArrayList<>(10);
        versions.add(currentVersion);

        lock = new ReentrantReadWriteLock();
    }

    private FileHistory() {}

    /**
     * The lock is created here because loadFrom does not set it, and the private no-arg
     * constructor leaves it null.
     */
    public FileHistory(ArrayNode codecState, boolean useBytes) throws ReasonFailureException, ReasonException {
        lock = new ReentrantReadWriteLock();
        loadFrom(codecState, useBytes);
    }

    public FileVersion getCurrentVersion() {
        return currentVersion;
    }

    public int currentIndex() {
        // Compares with equals; returns -1 when the current version is not in the list.
        return versions.indexOf(currentVersion);
    }

    public long getCtime() {
        return ctime;
    }

    public int versionCount() {
        return versions.size();
    }

    public void setCtime(long newTime) {
        ctime = newTime;
    }

    /**
     * Clears the version's removed time, moves it to the front and makes it current, then returns
     * its old removed time. Example: [A, B, C] with promote(2) gives [C, A, B] with C current,
     * while index 0 keeps the order. An out-of-range index throws from get. The lock is reentrant,
     * so addVersion can call this while already holding it.
     */
    public long promote(int index) {
        try {
            lock.writeLock().lock();
            FileVersion version = versions.get(index);
            long oldTime = version.getRemovedTime();
            version.setRemovedTime(0);
            if (index > 0) {
                versions.remove(index);
                versions.addFirst(version);
            }
            currentVersion = version;
            return oldTime;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Makes the given version, which must be one of this history's, the current one. */
    public void setCurrentVersion(FileVersion version) {
        int index = indexOfVersion(version);
        if (index < 0) {
            throw new IllegalArgumentException("version not in history: " + version);
        }
        promote(index);
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public FileVersion getVersion(int index) {
        try {
            return versions.get(index);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    public Long promoteIfPresent(int index) {
        // Null stands for an out-of-range index; otherwise the result is promote's old removed
        // time.
        if (index >= 0 && index < versions.size()) return promote(index);
        return null;
    }

    public void applyDelta(PathVersions delta) {
        lock.writeLock().lock();
        try {
            // Restored versions get removed time 0 and removed ones the current wall-clock time.
            // The delta's list then replaces versions outright and its first element becomes
            // current, so an empty list makes getFirst throw NoSuchElementException.
            delta.getRestored().keySet().forEach(v -> v.setRemovedTime(0));
            delta.getRemoved().forEach(v -> v.setRemovedTime(System.currentTimeMillis()));
            versions = delta.getVersions();
            currentVersion = versions.getFirst();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public FileVersion findVersion(long inode, long vmtime) {
        for (FileVersion v : versions) {
            if (v.getInodeNumber() != inode) continue;
            // A negative vmtime matches any version of the inode, so the first one in list order
            // is returned.
            if (vmtime < 0 || v.getVmtime() == vmtime) return v;
        }
        return null;
    }

    public int indexOfVersion(long inode, long vmtime) {
        for (int i = 0; i < versions.size(); i++) {
            FileVersion v = versions.get(i);
            if (v.getInodeNumber() != inode) continue;
            if (vmtime < 0 || v.getVmtime() == vmtime) return i;
        }
        return -1;
    }

    public FileVersion[] versionsOfInode(long inode) {
        return versions
                .stream()
                .filter(v -> v.getInodeNumber() == inode)
                .toArray(FileVersion[]::new);
    }

    public void insertVersionAt(FileVersion v, int index) {
        try {
            lock.writeLock().lock();
            // The index applies to the list after the removal. A version that is not present trips
            // the assert when assertions are enabled, and otherwise nothing changes.
            if (versions.remove(v)) {
                versions.add(index, v);
            } else {
                assert false;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void addVersionFront(
            FileVersion version,
            boolean isNewInode,
            Map<Integer, BlockMetadata> blocks) {
        try {
            lock.writeLock().lock();
            // The version goes to the front without becoming current. Its blocks are stored on its
            // inode under this version.
            versions.add(0, version);
            Inode inode = version.getInode();
            if(isNewInode) {
                inode.resetOwner(version);
                inodes.add(inode);
            }
            blocks.forEach((k, v) -> inode.putObject(version, k, v));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void addVersion(FileVersion version) {
        FileVersion oldVersion;
        try {
            lock.writeLock().lock();
            // findIndex compares by identity, so only this very instance counts as already
            // present; it is simply promoted.
            int foundAt = findIndex(version);
            if (foundAt >= 0) {
                promote(foundAt);
                return;
            }
            // A different version with the same inode number and vmtime is removed first, so that
            // pair stays unique in the list.
            oldVersion = findVersion(version.getInodeNumber(), version.getVmtime());
            if (oldVersion != null) removeVersion(oldVersion);
            // The objects are copied out before the version is detached and re-pointed, and are
            // then added to whichever inode the version ends up on.
            HashMap<Integer, BlockMetadata> objs = new HashMap<>(version.getObjects());

            version.getInode().removeOwner(version);
            Inode inode = findInode(version.getInodeNumber());
            // When the history already has an inode with this number, the version is re-pointed to
            // it, so all versions of one inode number share one Inode object.
            if (inode != null) version.setInode(inode);
            versions.add(0, version);
            Inode versionInode = version.getInode();
            if (inode == null) {
                versionInode.resetOwner(version);
                inodes.add(versionInode);
            }
            versionInode.addObjects(version, objs);
            // The version is already at index 0; promote clears its removed time and makes it
            // current.
            promote(0);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private int findIndex(FileVersion version) {
        for (int i = 0; i < versions.size(); i++) {
            // Identity comparison, unlike indexOf, which uses equals.
            if (versions.get(i) == version) return i;
        }
        return -1;
    }

    public void appendVersion(FileVersion version, Map<Integer, BlockMetadata> bm) {
        try {
            lock.writeLock().lock();
            // Appended as the oldest entry; the current version does not change. Whether the inode
            // is already known is checked with equals.
            versions.add(version);
            Inode inode = version.getInode();
            if (!inodes.contains(version.getInode())) {
                inode.resetOwner(version);
                inodes.add(inode);
            }
            bm.forEach((k, v) -> inode.putObject(version, k, v));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<Inode> getInodes() {
        return inodes;
    }

    public Inode findInode(long num) {
        for (Inode i : inodes) if (i.getInode() == num) return i;
        return null;
    }

    public long totalEntries() {
        int total = 0;
        for (Inode i : getInodes()) {
            // Sums the object counts of all inodes.
            total += i.getObjects().size();
        }
        return total;
    }

    public LongCounter getNumGenerator() {
        return numGenerator;
    }

    public void setNumGenerator(long value) {
        numGenerator.set(value);
    }

    public int removeVersion(FileVersion version) {
        int oldPos = -1;
        try {
            lock.writeLock().lock();
            // Returns the old position, or -1 when the version is absent.
            oldPos = versions.indexOf(version);
            if (!versions.remove(version)) return -1;
            version.getInode().removeOwner(version);
            boolean found = false;
            for (FileVersion v : versions) {
                if (v.getInodeNumber() == version.getInodeNumber()) {
                    found = true;
                }
            }
            // The inode is dropped only once no remaining version has its number.
            if (!found) {
                inodes.remove(version.getInode());
            }
            // If the removed version was current and others remain, the front one becomes current;
            // if none remain, currentVersion still points at the removed one.
            if (currentVersion.equals(version)
                    && !versions.isEmpty()) currentVersion = versions.getFirst();
            return oldPos;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void reorderVersion(FileVersion version, long removedTime) {
        // A positive time moves the version after the unremoved run and then stamps it. Otherwise
        // it goes to the end of the leading run of versions with removed time 0 and its time is
        // cleared. Example: [A(0), B(7), C(0)] with C reordered at time 0: the removal leaves [A,
        // B], the run ends at 1, and the result is [A, C, B].
        if (removedTime > 0) {
            moveAfterPinned(version);
            version.setRemovedTime(removedTime);
        } else {
            try {
                lock.writeLock().lock();
                versions.remove(version);
                int insertPos = 0;
                while (insertPos < versions.size()
                        && versions.get(insertPos).getRemovedTime() == 0) insertPos++;
                versions.add(insertPos, version);
                version.setRemovedTime(0);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    public int moveAfterPinned(FileVersion sourceVersion) {
        try {
            lock.writeLock().lock();
            int currentPos = versions.indexOf(sourceVersion);
            if (currentPos == -1) return -1;
            // Find the end of the leading run of versions with no removed time
            int afterPinned = 0;
            while (afterPinned < versions.size()
                    && versions.get(afterPinned).getRemovedTime() == 0) afterPinned++;
            // afterPinned was counted before the removal, and removing a version from inside the
            // run shortens it by one, hence the pre-decrement. Example: [A0, B0, C0, D5] with A
            // moved: afterPinned is 3 and A is inserted at 2, giving [B, C, A, D]. For [A0, D5,
            // E6] with E moved, E is inserted at 1, giving [A, E, D].
            versions.remove(currentPos);
            // a version of the run leaves it; one already past it (trashed) goes first after it
            versions.add(currentPos < afterPinned ? --afterPinned : afterPinned, sourceVersion);
            // If the moved version was current, the new front becomes current. The return value is
            // the old position, or -1 if the version was absent.
            if (currentVersion.equals(sourceVersion)) currentVersion = versions.getFirst();
            return currentPos;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<FileVersion> getVersions() {
        return versions;
    }

    public long maxVersionIdOf(Inode inode) {
        // Matches inodes by identity and returns -1 when no version points at this Inode instance.
        return versions
                .stream()
                .filter(v -> v.getInode() == inode)
                .mapToLong(FileVersion::getVmtime)
                .max()
                .orElse(-1);
    }

    /**
     * Under the write lock, builds a copy with its own inode list but the same Inode and counter
     * objects, plus the versions that are not deleted. When skipCurrent is set, the current
     * version is also left out and is not reported as deleted. Deleted versions are returned
     * alongside. The copy has no lock of its own.
     */
    public ZalnetiaPair<FileHistory, List<FileVersion>> snapshotForSerialize(boolean skipCurrent) {

        try {
            lock.writeLock().lock();

            FileHistory copy = new FileHistory();
            copy.ctime = ctime;
            copy.numGenerator = numGenerator;
            copy.inodes = new ArrayList<>(inodes.size());
            List<FileVersion> deleted = new ArrayList<>();
            for(Inode inode : inodes) {
                copy.inodes.add(inode);
            }
            copy.versions = versions
                    .stream()
                    .filter(fv -> {
                        if (skipCurrent && fv == currentVersion) {
                            return false;
                        }
                        boolean pass = !fv.isDeleted();
                        if(!pass) {
                            deleted.add(fv);
                        }
                        return pass;
                    })
                    .collect(Collectors.toList());
            if (copy.versions.isEmpty()) {
                // No versions left: there is no history to return
                return new ZalnetiaPair<>(null, deleted);
            }
            if (skipCurrent || currentVersion.isDeleted()) {
                // The current version was left out, so the first remaining one takes its place
                copy.currentVersion = copy.versions.getFirst();
            } else {
                // The current version is looked up in the filtered list with equals.
                int newPos = copy.versions.indexOf(currentVersion);
                if (newPos < 0) {
                    System.out.println(
                            "FileHistory.cloneForSerialize() : cannot find out what is the index of the currentVersion.");
                    if (!versions.isEmpty()) {
                        copy.currentVersion = copy.versions.get(0);
                    }
                } else {
                    copy.currentVersion = copy.versions.get(newPos);
                }
            }
            return new ZalnetiaPair<>(copy, deleted);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The new history gets its own lock and lists, but holds the same version, inode and counter
     * objects.
     */
    public FileHistory copyShallow() {
        FileHistory newHistory = null;
        try {
            lock.writeLock().lock();

            newHistory = new FileHistory();
            newHistory.lock = new ReentrantReadWriteLock();

            newHistory.ctime = ctime;
            newHistory.numGenerator = numGenerator;

            newHistory.inodes = new ArrayList<>(inodes.size());
            for (Inode i : inodes) {
                newHistory.inodes.add(i);
            }

            newHistory.versions = new ArrayList<>(10);
            for (FileVersion v : versions) {
                newHistory.versions.add(v);
            }

            newHistory.currentVersion = currentVersion;
            return newHistory;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds a one-version history from the last version in the list, using a new Inode with the
     * same number and origin, the last version's vmtime and size, and bornTime as its ctime. An
     * empty list makes get(-1) throw.
     */
    public FileHistory forkWithVersion(long bornTime) {
        try {
            lock.writeLock().lock();
            FileHistory newHistory = new FileHistory();
            newHistory.lock = new ReentrantReadWriteLock();
            FileVersion lastVersion = versions.get(versions.size() - 1);
            FileVersion newV =
                    new FileVersion(
                            new Inode(lastVersion.getInodeNumber(), lastVersion.getInodeOrigin()),
                            lastVersion.getVmtime(),
                            lastVersion.getFop(),
                            bornTime,
                            lastVersion.getSize());
            newHistory.inodes = new ArrayList<>(1);
            newHistory.inodes.add(newV.getInode());
            newHistory.ctime = ctime;
            newHistory.numGenerator = numGenerator;
            newHistory.versions = new ArrayList<>(1);
            newHistory.versions.add(newV);
            newHistory.currentVersion = newV;
            return newHistory;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void writeTo(com.fasterxml.jackson.core.JsonGenerator out)
            throws java.io.IOException {
        // writes five elements in the order of fieldNames: current index, ctime, counter value,
        // the inode array and the version array. An index of -1, when the current version is
        // missing from the list, is rejected by loadFrom.
        out.writeStartArray();
        // Marks which FileVersion is the CurrentVersion
        out.writeNumber(versions.indexOf(currentVersion));
        out.writeNumber(ctime);
        out.writeNumber(numGenerator.get());
        out.writeStartArray();
        // Iterate over all Inode's for this FileHistory
        List<Inode> localInodes = new ArrayList<>(inodes);
        for (Inode inode : localInodes) {
            inode.writeTo(out);
        }
        out.writeEndArray();
        out.writeStartArray();
        List<FileVersion> localVersions = new ArrayList<>(versions);
        // Write each FileVersion of this FileHistory
        for (FileVersion version : localVersions) {
            version.writeTo(out);
        }
        out.writeEndArray();
        out.writeEndArray();
    }

    /**
     * Reads only the given snapshot's fields and takes no lock, for example on the copy returned
     * by snapshotForSerialize. Versions are written with writeSnapshotTo instead of writeTo.
     */
    public void writeSnapshot(com.fasterxml.jackson.core.JsonGenerator out, FileHistory snapshot)
            throws java.io.IOException {
        out.writeStartArray();
        // Marks which FileVersion is the CurrentVersion
        out.writeNumber(snapshot.versions.indexOf(snapshot.currentVersion));
        out.writeNumber(snapshot.ctime);
        out.writeNumber(snapshot.numGenerator.get());
        out.writeStartArray();
        // Iterate over all Inode's for this FileHistory
        for (Inode inode : snapshot.inodes) {
            inode.writeTo(out);
        }
        out.writeEndArray();
        out.writeStartArray();
        // Write each FileVersion of this FileHistory
        for (FileVersion version : snapshot.versions) {
            version.writeSnapshotTo(out);
        }
        out.writeEndArray();
        out.writeEndArray();
    }

    private void loadFrom(
            com.fasterxml.jackson.databind.node.ArrayNode codecState,
            boolean useBytes)
            throws ReasonFailureException, ReasonException {
        // An array with fewer than five elements cannot hold the layout, so it fails.
        if (codecState.size() < fieldNames().length) throw new ReasonFailureException();

        int readPos = 0;
        int versionIndex = codecState.get(readPos++).asInt(-1);
        ctime = codecState.get(readPos++).asLong(-1);
        long numGeneratorRaw = codecState.get(readPos++).asLong(-1);
        // -1 is also the default for missing or non-numeric values, so a stored -1 is rejected as
        // well, and so are non-array inode or version lists.
        if (versionIndex == -1
                || ctime == -1
                || numGeneratorRaw == -1
                || !codecState.get(readPos).isArray()
                || !codecState.get(readPos + 1).isArray())
            throw new ReasonFailureException();

        numGenerator = new io.zalnetia.core.rocksdb.repository.metadata.LongCounter(numGeneratorRaw);
        inodes = new ArrayList<>();
        com.fasterxml.jackson.databind.node.ArrayNode inodeList =
                (com.fasterxml.jackson.databind.node.ArrayNode) codecState.get(readPos++);
        for (int i = 0; i < inodeList.size(); ++i) {
            com.fasterxml.jackson.databind.JsonNode inodeNode = inodeList.get(i);
            if (!inodeNode.isArray()) throw new ReasonFailureException();
            // Inodes are decoded first, because each FileVersion is decoded against this inode
            // list.
            inodes.add(
                    new io.zalnetia.core.rocksdb.repository.metadata.Inode(
                            (com.fasterxml.jackson.databind.node.ArrayNode) inodeNode));
        }

        versions = new ArrayList<>();
        int skippedBeforeCurrent = 0;
        com.fasterxml.jackson.databind.node.ArrayNode versionList =
                (com.fasterxml.jackson.databind.node.ArrayNode) codecState.get(readPos);
        for (int i = 0; i < versionList.size(); ++i) {
            com.fasterxml.jackson.databind.JsonNode versionNode = versionList.get(i);
            if (!versionNode.isArray()) throw new ReasonFailureException();
            FileVersion fileVersion = null;
            try {
                fileVersion = new FileVersion(
                                (com.fasterxml.jackson.databind.node.ArrayNode) versionNode,
                                inodes,
                                useBytes);
                versions.add(fileVersion);
            }
            catch (ReasonFailureException ructEx) {
                // Only decode failures are skipped; a version whose node is not an array fails the
                // whole load.
                ructEx.printStackTrace();
                // A skipped entry before the current one shifts the stored current index; the
                // current entry itself cannot be skipped.
                if (i == versionIndex) throw ructEx;
                if (i < versionIndex) skippedBeforeCurrent++;
            }
        }

        // Example: a stored index of 3 with entries 0 and 2 failing to decode gives skipped 2 and
        // index 1, which is where entry 3 landed.
        versionIndex -= skippedBeforeCurrent;
        // An index past the decoded versions fails the load.
        if (versionIndex > versions.size() - 1) throw new ReasonFailureException();

        currentVersion = versions.get(versionIndex);
    }

    public FileVersion getCurrent() {
        return currentVersion;
    }

    public int getCurrentIndex() {
        return currentIndex();
    }

    public int getVersionCount() {
        return versionCount();
    }

    /**
     * This and the list getters that follow return the live versions list, not a copy.
     */
    public List<FileVersion> getList() {
        return versions;
    }

    public List<FileVersion> getAll() {
        return versions;
    }

    public List<FileVersion> getVersionList() {
        return versions;
    }

    public List<FileVersion> getFileVersions() {
        return versions;
    }

    public List<FileVersion> getRecords() {
        return versions;
    }

    public List<Inode> getOwnedInodes() {
        return inodes;
    }

    /** The newest version: the one at the front of the list, or null when there is none. */
    public FileVersion getLatest() {
        return versions.isEmpty() ? null : versions.getFirst();
    }

    public FileVersion getLatestVersion() {
        return getLatest();
    }

    /** Index of the last (oldest) version in the list, -1 when empty. */
    public int getLatestIndex() {
        return versions.size() - 1;
    }

    /** The next version number the counter will hand out. */
    public int getNextIndex() {
        return (int) numGenerator.get() + 1;
    }

    public LongCounter getCounters() {
        return numGenerator;
    }

    public void setCounter(long value) {
        numGenerator.set(value);
    }

    /** The time the last version started: the stored ctime, 0 while nothing has changed yet. */
    public long getLastVersionTime() {
        return ctime;
    }

    public void setLastVersionTime(long lastVersionTime) {
        ctime = lastVersionTime;
    }

    public int indexOfVersion(FileVersion version) {
        return versions.indexOf(version);
    }

    /** The first version whose vmtime lies in [from, to], or null. */
    public FileVersion find(long from, long to) {
        for (FileVersion v : versions) {
            if (v.getVmtime() >= from && v.getVmtime() <= to) return v;
        }
        return null;
    }

    /**
     * Sets the trash state on the version directly; the list order and removed time are untouched.
     */
    public void setVersionState(FileVersion version, int trashState) {
        version.setTrashState(trashState);
    }

    public void updateVersionSize(FileVersion version, Long size) {
        version.setSize(size);
    }

    public FileHistory fork() {
        return copyShallow();
    }

    /**
     * Returns copyShallow without calling super.clone, so it never throws
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyShallow();
    }
}
