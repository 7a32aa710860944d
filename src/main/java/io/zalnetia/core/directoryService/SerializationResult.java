/*
 * Carries the kind of outcome of a serialization, with an optional fragment list and byte payload
 * that are filled in through chained setters returning this.
 */
package io.zalnetia.core.directoryService;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

import java.util.List;

public class SerializationResult {

	public enum ResultType {
		SUCCESS,
		NEW_FRAGMENTS_CREATED,
		ERROR
	}

	private ResultType resultType;
	private List<Fragment> fragments;
	private byte[] payload;

	/**
	 * Fragments and payload start as null and stay null unless the matching setter is called.
	 */
	public SerializationResult(ResultType resultType) {
		this.resultType = resultType;
	}

	public SerializationResult setFragments(List<Fragment> fragments) {
		this.fragments = fragments;
		return this;
	}

	public SerializationResult setPayload(byte[] payload) {
		this.payload = payload;
		return this;
	}

	public ResultType getResultType() {
		return this.resultType;
	}

	public List<Fragment> getFragments() {
		return this.fragments;
	}

	public byte[] getPayload() {
		return this.payload;
	}
}
