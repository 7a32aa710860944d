package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Immutable pair of values. Equality and hash use both fields, so instances work as map or set
 * keys.
 */
public class VersionInfo {
	/** The inode of the version */
	private final long inode;
	/** The version index of the file */
	private final long fileVersion;

	/**
	 * Creates a new VersionInfo.
	 * @param inode The inode of the version
	 * @param fileVersion The version index of the file
	 */
	@JsonCreator
	public VersionInfo(@JsonProperty("1") long inode, @JsonProperty("2") long fileVersion) {
		this.inode = inode;
		this.fileVersion = fileVersion;
	}

    /**
     * Returns the inode.
     * @return the inode
     */
    @JsonProperty("1")
    public long getInode() {
        return inode;
    }

    /**
     * Returns the file version.
     * @return the file version
     */
    @JsonProperty("2")
    public long getFileVersion() {
        return fileVersion;
    }

    @Override
    public String toString() {
        return "VersionInfo[" +
                "inode=" + inode +
                ", fileVersion=" + fileVersion +
                ']';
    }

    @Override
    public boolean equals(Object o) {
        // Pattern matching rejects null and other types, returning false.
        if (o instanceof VersionInfo versionInfo) {
            return inode == versionInfo.inode && fileVersion == versionInfo.fileVersion;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(inode, fileVersion);
    }
}
