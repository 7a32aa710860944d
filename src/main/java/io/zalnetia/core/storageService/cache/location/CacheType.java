/*
 * Kinds of cache storage, serialized to JSON under their own names.
 */
package io.zalnetia.core.storageService.cache.location;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum CacheType {
	@JsonProperty("LOCAL") LOCAL,
	@JsonProperty("SMB") SMB
}
