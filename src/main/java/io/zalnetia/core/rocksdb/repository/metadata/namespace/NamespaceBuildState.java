/*
 * Holds one build status, starting at EMPTY. The getter and setter are synchronized so that
 * threads see each other's updates. JSON carries the status as property "1".
 */
package io.zalnetia.core.rocksdb.repository.metadata.namespace;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class NamespaceBuildState
{
    private NamespaceBuildStatus status;

    public NamespaceBuildState()
    {
        status = NamespaceBuildStatus.EMPTY;
    }

    @JsonCreator
    public NamespaceBuildState(@JsonProperty("1") NamespaceBuildStatus status)
    {
        // Null is rejected here, when reading JSON, just as it is in setStatus.
        this.status = Objects.requireNonNull(status);
    }

    @JsonProperty("1")
    public synchronized NamespaceBuildStatus getStatus()
    {
        return status;
    }

    @JsonIgnore
    public synchronized void setStatus(NamespaceBuildStatus status)
    {
        this.status = Objects.requireNonNull(status);
    }
}
