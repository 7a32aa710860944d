package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * These JSON names must equal the subtype names registered on JobSourceConfig.
 */
public enum JobSourceType {

    @JsonProperty("LOCAL")
    LOCAL,

    @JsonProperty("SMB")
    SMB,

    @JsonProperty("S3")
    S3
}
