package io.zalnetia;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * What an upload worker asks the queue for: blocks accepted by filter, looked for from startKey on
 * (or from the head when null), scanning at most limit entries past the head.
 */
public record UploadCandidate(String startKey, Predicate<BlockInfo> filter, long limit) {
    public UploadCandidate {
        Objects.requireNonNull(filter);
    }
}
