/*
 * One recorded operation on a fragment, stored under a key as JSON with the property names "1" to
 * "6": path, operation type, cloud version, put time, live or trash type, and a free-form extra
 * string. The first constructor requires a key, path, operation type and fragment type. The second
 * takes only the stored properties, so the key stays null until setKey assigns it.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.Objects;

public class FragmentOperation extends KeyBearing {

	/**
	 * Not final, because setKey assigns it after the property-based constructor.
	 */
	private String key;

	private final String path;

	private final FragmentOperationType opType;

	private final long cloudVersion;

	private final long putTime;

	private final FragmentType fragmentType;

	private final String extra;

	public FragmentOperation(String key, String path, FragmentOperationType opType, long cloudVersion, long putTime,
			FragmentType fragmentType, String extra) {
		this.key = Objects.requireNonNull(key);
		this.path = Objects.requireNonNull(path);
		this.opType = Objects.requireNonNull(opType);
		this.cloudVersion = cloudVersion;
		this.putTime = putTime;
		this.fragmentType = Objects.requireNonNull(fragmentType);
		this.extra = extra;
	}

	/**
	 * Unlike the first constructor, this one accepts a null fragmentType.
	 */
	public FragmentOperation(@JsonProperty("1") String path, @JsonProperty("2") FragmentOperationType opType,
			@JsonProperty("3") long cloudVersion, @JsonProperty("4") long putTime,
			@JsonProperty("5") FragmentType fragmentType, @JsonProperty("6") String extra) {
		this.path = Objects.requireNonNull(path);
		this.opType = Objects.requireNonNull(opType);
		this.cloudVersion = cloudVersion;
		this.putTime = putTime;
		this.fragmentType = fragmentType;
		this.extra = extra;
	}

	@JsonIgnore
	public String getKey() {
		return key;
	}

	@JsonProperty("1")
	public String getPath() {
		return path;
	}

	@JsonProperty("2")
	public FragmentOperationType getOpType() {
		return opType;
	}

	@JsonProperty("3")
	public long getCloudVersion() {
		return cloudVersion;
	}

	@JsonProperty("4")
	public long getPutTime() {
		return putTime;
	}

	@JsonProperty("5")
	public FragmentType getFragmentType() {
		return fragmentType;
	}

	@JsonProperty("6")
	public String getExtra() {
		return extra;
	}

	@Override
	protected void setKey(Object key) {
		this.key = (String) Objects.requireNonNull(key);
	}

	@Override
	public String toString() {
		// extra is left out of this text.
		return "FragmentOperation [key=" + key + ", path=" + path + ", opType=" + opType + ", cloudVersion="
				+ cloudVersion + ", putTime=" + putTime + ", fragmentType=" + fragmentType + "]";
	}

}
