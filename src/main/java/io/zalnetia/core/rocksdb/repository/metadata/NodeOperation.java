/*
 * Records one operation on a node for the store: the inode, database pointer, NodeOperationType,
 * cloud version, put time, trash, restore and conflict flags, deletion time, fragment type and an
 * optional path history and list of deleted versions. Jackson maps these to numeric property names
 * "1" to "13". The ctime has no property and is set only by the first constructor or by setKey.
 * The first constructor starts with no deleted versions, and addVersionDeleted creates that list
 * lazily. The flags and lists stay mutable after construction.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NodeOperation extends KeyBearing {
	private long ctime;
	private final long inode;
	private final long dbPointer;
	private final NodeOperationType nodeType;
	private final long cloudVersion;
	private final long putTime;
	/**
	 * Apart from the constructors, only markNew writes this flag, and only ever sets it to true.
	 */
	private boolean isNew;
	private boolean wasTrashed;
	private boolean wasRestored;
	/**
	 * Null means paths are not being tracked; setPathTracked switches between null and a list.
	 */
	private List<String> pathHistory;
	private boolean isConflict;
	private long dtime;
	private final FragmentType fragmentType;
	/**
	 * Null until a first deleted version is added or a list is supplied at construction.
	 */
	private List<VersionInfo> versionsDeleted;

	/**
	 * nodeType must be non-null or NullPointerException is thrown; versionsDeleted always starts
	 * null here.
	 */
	public NodeOperation(long ctime, long inode, long dbPointer, NodeOperationType nodeType, long cloudVersion, long putTime, boolean isNew, boolean wasTrashed, boolean wasRestored, List<String> pathHistory, boolean isConflict, long dtime, FragmentType fragmentType) {
		this.ctime = ctime;
		this.inode = inode;
		this.dbPointer = dbPointer;
		this.nodeType = Objects.requireNonNull(nodeType);
		this.cloudVersion = cloudVersion;
		this.putTime = putTime;
		this.isNew = isNew;
		this.wasTrashed = wasTrashed;
		this.wasRestored = wasRestored;
		this.pathHistory = pathHistory;
		this.isConflict = isConflict;
		this.dtime = dtime;
		this.fragmentType = fragmentType;
		this.versionsDeleted = null;
	}

	/**
	 * ctime is not among the properties, so it stays 0 until setKey runs; a null nodeType throws
	 * here too.
	 */
	public NodeOperation(
			@JsonProperty("1") long inode,
			@JsonProperty("2") long dbPointer,
			@JsonProperty("3") NodeOperationType nodeType,
			@JsonProperty("4") long cloudVersion,
			@JsonProperty("5") long putTime,
			@JsonProperty("6") boolean isNew,
			@JsonProperty("7") boolean wasTrashed,
			@JsonProperty("8") boolean wasRestored,
			@JsonProperty("9") List<String> pathHistory,
			@JsonProperty("10") boolean isConflict,
			@JsonProperty("11") long dtime,
			@JsonProperty("12") FragmentType fragmentType,
			@JsonProperty("13") List<VersionInfo> versionsDeleted) {
		this.inode = inode;
		this.dbPointer = dbPointer;
		this.nodeType = Objects.requireNonNull(nodeType);
		this.cloudVersion = cloudVersion;
		this.putTime = putTime;
		this.isNew = isNew;
		this.wasTrashed = wasTrashed;
		this.wasRestored = wasRestored;
		this.pathHistory = pathHistory;
		this.isConflict = isConflict;
		this.dtime = dtime;
		this.fragmentType = fragmentType;
		this.versionsDeleted = versionsDeleted;
	}

	@JsonIgnore
	public long getCtime() {
		return ctime;
	}

	@JsonProperty("1")
	public long getInode() {
		return inode;
	}

	@JsonProperty("2")
	public long getDbPointer() {
		return dbPointer;
	}

	@JsonProperty("3")
	public NodeOperationType getNodeType() {
		return nodeType;
	}

	@JsonProperty("4")
	public long getCloudVersion() {
		return cloudVersion;
	}

	@JsonProperty("5")
	public long getPutTime() {
		return putTime;
	}

	@JsonProperty("6")
	public boolean isNew() {
		return isNew;
	}

	@JsonProperty("7")
	public boolean wasTrashed() {
		return wasTrashed;
	}

	@JsonProperty("8")
	public boolean wasRestored() {
		return wasRestored;
	}

	@JsonProperty("9")
	public List<String> getPathHistory() {
		// Returns the stored list itself, or null when tracking is off.
		return pathHistory;
	}

	@JsonProperty("10")
	public boolean isConflict() {
		return isConflict;
	}
	
	@JsonProperty("11")
	public long getDtime() {
		return dtime;
	}
	
	@JsonProperty("12")
	public FragmentType getFragmentType() {
		return fragmentType;
	}

	@JsonProperty("13")
	public List<VersionInfo> getVersionsDeleted() {
		return versionsDeleted;
	}

	@JsonIgnore
	public void markNew() {
		isNew = true;
	}
	
	@JsonIgnore
	public void setPathHistory(List<String> pathHistory) {
		// Keeps the caller's list as given, without copying, so later changes to it show here.
		this.pathHistory = pathHistory;
	}

	/** Starts recording the paths the node passes through, or stops and drops them. */
	@JsonIgnore
	public void setPathTracked(boolean tracked) {
		// Turning tracking off drops the recorded paths. Turning it on with no list starts an
		// empty ArrayList. Turning it on with a list copies that list into a new ArrayList, so
		// later additions do not reach a list shared with another holder, e.g. an existing ["a",
		// "b"] becomes a new two-element list.
		if (!tracked) {
			this.pathHistory = null;
		} else if (pathHistory == null) {
			this.pathHistory = new ArrayList<>();
		} else {
			this.pathHistory = new ArrayList<>(pathHistory);
		}
	}

	@JsonIgnore
	public void setConflict(boolean isConflict) {
		this.isConflict = isConflict;
	}

	@JsonIgnore
	public void setDtime(long dtime) {
		this.dtime = dtime;
	}
	
	@JsonIgnore
	public void setWasTrashed(boolean wasTrashed) {
		this.wasTrashed = wasTrashed;
	}

	@JsonIgnore
	public void setWasRestored(boolean wasRestored) {
		this.wasRestored = wasRestored;
	}

	@JsonIgnore
	public void addVersionDeleted(VersionInfo version) {
		// Created on the first add, so getVersionsDeleted returns null until then; VersionInfo
		// compares by inode and version, but duplicates are still appended.
		if (versionsDeleted == null) {
			versionsDeleted = new ArrayList<>();
		}
		versionsDeleted.add(version);
	}

	@Override
	protected void setKey(Object key) {
		// A key that is not a Long throws ClassCastException, and null throws NullPointerException
		// on unboxing.
		ctime = (long) key;
	}

	@Override
	public String toString() {
		// Includes ctime and every other field, so two operations that differ only in their key
		// still print differently.
		return "NodeOperation{" +
				"ctime=" + ctime +
				", inode=" + inode +
				", dbPointer=" + dbPointer +
				", nodeType=" + nodeType +
				", cloudVersion=" + cloudVersion +
				", putTime=" + putTime +
				", isNew=" + isNew +
				", wasTrashed=" + wasTrashed +
				", wasRestored=" + wasRestored +
				", pathHistory=" + pathHistory +
				", isConflict=" + isConflict +
				", dtime=" + dtime +
				", fragmentType=" + fragmentType +
				", versionsDeleted=" + versionsDeleted +
				'}';
	}

}
