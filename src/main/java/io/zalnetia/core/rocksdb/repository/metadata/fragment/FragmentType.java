/*
 * Whether a fragment is live or in trash, written as "live" or "trash".
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FragmentType {
	@JsonProperty("live")
	LIVE,
	@JsonProperty("trash")
	TRASH
}
