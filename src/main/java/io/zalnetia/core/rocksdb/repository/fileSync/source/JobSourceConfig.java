package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The subtype is chosen from property "t", which getType() writes. The names below must equal
 * JobSourceType's JSON names.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "t"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = JobLocalSourceConfig.class, name = "LOCAL"),
        @JsonSubTypes.Type(value = JobSMBSourceConfig.class, name = "SMB"),
        @JsonSubTypes.Type(value = JobS3SourceConfig.class, name = "S3")
})
public abstract sealed class JobSourceConfig permits JobLocalSourceConfig, JobSMBSourceConfig, JobS3SourceConfig {

    @JsonProperty("t")
    public abstract JobSourceType getType();

    // Abstract, so every subtype must define equality itself.
    @Override
    @JsonIgnore
    public abstract boolean equals(Object o);

    @Override
    @JsonIgnore
    public abstract int hashCode();
}
