/*
 * Gives one read interface over an inode that is available either as a full FileNode or only as a
 * FragmentRecord. Each getter uses the FileNode when it is non-null and falls back to the record
 * otherwise. With both null, every getter except getMetadata, getFragmentRecord and getPath throws
 * NullPointerException.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;

import java.util.Collection;
import java.util.Map;

/**
 * A class containing an immutable view of either a {@link FileNode} or a {@link FragmentRecord}.
 * The {@link FileNode} is preferred when present.
 */
public class InodeView {

    private final FileNode metadata;
    private final FragmentRecord fragmentRecord;

    public InodeView(FileNode metadata, FragmentRecord fragmentRecord) {
        this.metadata = metadata;
        this.fragmentRecord = fragmentRecord;
    }

    public FileNode getMetadata() {
        return metadata;
    }

    public FragmentRecord getFragmentRecord() {
        return fragmentRecord;
    }

    public long getSize() {
        return (metadata != null) ? metadata.getInode() : fragmentRecord.getOffset();
    }

    public int getBlockCount() {
        return (metadata != null) ? (int) metadata.getGeneration() : fragmentRecord.getHighWaterMark();
    }

    public String getPath() {
        return (metadata != null) ? metadata.getPath() : null;
    }

    public StringBounds getFragmentKey(int fragmentIndex) {
        if (metadata != null) {
            return metadata.getFragmentBounds(fragmentIndex);
        } else {
            // Without a FileNode, scans the record's entries for one whose index equals
            // fragmentIndex; if none matches, it returns bounds of null and null rather than null.
            return fragmentRecord.getFragmentEntries().entrySet().stream()
                    .filter(entry -> entry.getValue() == fragmentIndex)
                    .map(Map.Entry::getKey)
                    .findAny()
                    .orElseGet(() -> new StringBounds(null, null));
        }
    }

    public Collection<Integer> getIndexValues() {
        return (metadata != null) ? metadata.getFragmentIndices() : fragmentRecord.getFragmentEntries().values();
    }
}
