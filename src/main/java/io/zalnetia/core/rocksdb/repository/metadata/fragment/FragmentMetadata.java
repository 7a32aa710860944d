/*
 * Persisted metadata of one fragment, stored as JSON whose property names are the numbers "1" to
 * "15" on the getters and read back through the @JsonCreator constructor. The key is left out of
 * the JSON and is assigned through the KeyBearing setKey override or the String constructor.
 * Fragment owns an instance, edits it through the setters while holding its lock-key monitor, and
 * copies values out through writeTo and flushDirtyTo.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Metadata object representing Fragments of the repository.
 * The POJO object used to store metadata in fragment descriptor object in RocksDB
 * {@link KeyBearing}. 
 *
 */
public class FragmentMetadata extends KeyBearing {

	/**
	 * Not final, because setKey assigns it after the creator constructor, which leaves it null.
	 */
	private String key;

	private long cloudVersion;

	private long writeProof;

	private String parentKey;

	/**
	 * Final and never replaced: setChildKeys refills it in place, so a list returned by
	 * getChildKeys sees later changes, and Fragment.addChildKey adds through that returned list.
	 */
	private final List<String> childKeys;

	private boolean dirtyForWrite;

	private long namespaceSize;

	private long versioningSize;

	/**
	 * Volatile like deletable and needsMerge, so a read on any thread sees the latest write
	 * without a lock.
	 */
	private volatile boolean downloaded;

	private long nextDtimeToExpire;

	private long lastModified;

	private volatile boolean deletable;

	private long numOfFiles;

	private long numOfDataObjects;

	private long trashVersionsSize;

	private volatile boolean needsMerge;

	/**
	 * Defaults for a new fragment: counters and sizes start at 0, no parent, not downloaded,
	 * deletable, no merge needed.
	 */
	public FragmentMetadata(String key) {
		this.key = Objects.requireNonNull(key);
		this.cloudVersion = 0L;
		this.writeProof = 0L;
		this.parentKey = null;
		this.childKeys = new CopyOnWriteArrayList<>();
		this.dirtyForWrite = false;
		this.namespaceSize = 0L;
		this.versioningSize = 0L;
		this.downloaded = false;
		this.nextDtimeToExpire = 0L;
		// Wall-clock milliseconds at construction; the creator constructor keeps the stored value
		// instead.
		this.lastModified = System.currentTimeMillis();
		this.deletable = true;
		this.numOfFiles = 0L;
		this.numOfDataObjects = 0L;
		this.trashVersionsSize = 0L;
		this.needsMerge = false;
	}

	/**
	 * Each parameter name matches the number on its getter, so a written object reads back field
	 * by field; the key is not among them.
	 */
	@JsonCreator
	public FragmentMetadata(@JsonProperty("1") long cloudVersion, 
			@JsonProperty("2") long writeProof,
			@JsonProperty("3") String parentKey, 
			@JsonProperty("4") List<String> childKeys,
			@JsonProperty("5") boolean dirtyForWrite, 
			@JsonProperty("6") long namespaceSize,
			@JsonProperty("7") long versioningSize, 
			@JsonProperty("8") boolean downloaded,
			@JsonProperty("9") long nextDtimeToExpire, 
			@JsonProperty("10") long lastModified,
			@JsonProperty("11") boolean deletable, 
			@JsonProperty("12") long numOfFiles,
			@JsonProperty("13") long numOfDataObjects, 
			@JsonProperty("14") long trashVersionsSize,
			@JsonProperty("15") Boolean needsMerge) {
		this.cloudVersion = cloudVersion;
		this.writeProof = writeProof;
		this.parentKey = parentKey;
		// The copy constructor throws NullPointerException when "4" is null, so stored JSON must
		// hold a list, empty if needed.
		this.childKeys = new CopyOnWriteArrayList<>(childKeys);
		this.dirtyForWrite = dirtyForWrite;
		this.namespaceSize = namespaceSize;
		this.versioningSize = versioningSize;
		this.downloaded = downloaded;
		this.nextDtimeToExpire = nextDtimeToExpire;
		this.lastModified = lastModified;
		this.deletable = deletable;
		this.numOfFiles = numOfFiles;
		this.numOfDataObjects = numOfDataObjects;
		this.trashVersionsSize = trashVersionsSize;
		// Boxed, so a null or absent "15" reads as false.
		this.needsMerge = Boolean.TRUE.equals(needsMerge);
	}

	@JsonIgnore
	public String getKey() {
		return key;
	}

	@JsonProperty("1")
	public long getCloudVersion() {
		return cloudVersion;
	}

	@JsonProperty("2")
	public long getWriteProof() {
		return writeProof;
	}

	@JsonProperty("3")
	public String getParentKey() {
		return parentKey;
	}

	@JsonProperty("4")
	public List<String> getChildKeys() {
		return childKeys;
	}

	@JsonProperty("5")
	public boolean isDirtyForWrite() {
		return dirtyForWrite;
	}

	@JsonProperty("6")
	public long getNamespaceSize() {
		return namespaceSize;
	}

	@JsonProperty("7")
	public long getVersioningSize() {
		return versioningSize;
	}

	@JsonProperty("8")
	public boolean isDownloaded() {
		return downloaded;
	}

	@JsonProperty("9")
	public long getNextDtimeToExpire() {
		return nextDtimeToExpire;
	}

	@JsonProperty("10")
	public long getLastModified() {
		return lastModified;
	}

	@JsonProperty("11")
	public boolean isDeletable() {
		return deletable;
	}

	@JsonProperty("12")
	public long getNumOfFiles() {
		return numOfFiles;
	}

	@JsonProperty("13")
	public long getNumOfDataObjects() {
		return numOfDataObjects;
	}

	@JsonProperty("14")
	public long getTrashVersionsSize() {
		return trashVersionsSize;
	}

	@JsonProperty("15")
	public boolean isNeedsMerge() {
		return needsMerge;
	}

	/**
	 * A non-String key fails the cast with ClassCastException and a null key fails requireNonNull.
	 */
	@Override
	protected void setKey(Object key) {
		this.key = (String) Objects.requireNonNull(key);
	}

	@JsonIgnore
	public void setCloudVersion(long cloudVersion) {
		this.cloudVersion = cloudVersion;
	}

	@JsonIgnore
	public void setWriteProof(long writeProof) {
		this.writeProof = writeProof;
	}

	@JsonIgnore
	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	/**
	 * Clears before adding, so the list briefly holds no keys and ends with exactly the given
	 * ones.
	 */
	@JsonIgnore
	public void setChildKeys(List<String> childKeys) {
		this.childKeys.clear();
		this.childKeys.addAll(childKeys);
	}

	@JsonIgnore
	public void setDirtyForWrite(boolean dirtyForWrite) {
		this.dirtyForWrite = dirtyForWrite;
	}

	@JsonIgnore
	public void setNamespaceSize(long namespaceSize) {
		this.namespaceSize = namespaceSize;
	}

	@JsonIgnore
	public void setVersioningSize(long versioningSize) {
		this.versioningSize = versioningSize;
	}

	@JsonIgnore
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	@JsonIgnore
	public void setNextDtimeToExpire(long nextDtimeToExpire) {
		this.nextDtimeToExpire = nextDtimeToExpire;
	}

	@JsonIgnore
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@JsonIgnore
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	@JsonIgnore
	public void setNumOfFiles(long numOfFiles) {
		this.numOfFiles = numOfFiles;
	}

	@JsonIgnore
	public void setNumOfDataObjects(long numOfDataObjects) {
		this.numOfDataObjects = numOfDataObjects;
	}

	@JsonIgnore
	public void setTrashVersionsSize(long trashVersionsSize) {
		this.trashVersionsSize = trashVersionsSize;
	}

	@JsonIgnore
	public void setNeedsMerge(boolean needsMerge) {
		this.needsMerge = needsMerge;
	}

}
