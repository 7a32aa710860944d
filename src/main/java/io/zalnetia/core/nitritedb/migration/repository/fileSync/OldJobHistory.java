/*
 * Holds the list of an old job's progress records, which is read from and written to the JSON
 * property named reports.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

public final class OldJobHistory {
    private final List<OldJobProgress> progresses;

    @JsonCreator
    public OldJobHistory(@JsonProperty("reports") Collection<OldJobProgress> progresses) {
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null
        // collection or a null element.
        this.progresses = List.copyOf(progresses);
    }

    @JsonProperty("reports")
    public List<OldJobProgress> getProgresses() {
        return progresses;
    }

}
