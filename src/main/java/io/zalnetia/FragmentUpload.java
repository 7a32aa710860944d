package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;

/**
 * The result of uploading one fragment: its key, the cloud version and write proof it was
 * stored with, its size, the key range it covers and the local version it was serialized from.
 */
public record FragmentUpload(String key, long version, long writeProof, long size, StringBounds mergeInfo, long localVersion) {

	public String getKey() {
		return key;
	}

	public long getVersion() {
		return version;
	}

	public long getWriteProof() {
		return writeProof;
	}

	public long getSize() {
		return size;
	}

	public StringBounds getMergeInfo() {
		return mergeInfo;
	}

	public long getLocalVersion() {
		return localVersion;
	}
}
