package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A block handed out for upload. It stays inactive while the upload runs; once an outcome is
 * reported it becomes active, and retryable says whether it goes back to the queue.
 */
public final class QueuedItem {
    private final BlockInfo item;
    private boolean active;
    private boolean retryable;

    public QueuedItem(BlockInfo item) {
        this(item, false, false);
    }

    @JsonCreator
    public QueuedItem(@JsonProperty("1") BlockInfo item,
                      @JsonProperty("2") boolean active,
                      @JsonProperty("3") boolean retryable) {
        this.item = Objects.requireNonNull(item);
        this.active = active;
        this.retryable = retryable;
    }

    @JsonProperty("1")
    public BlockInfo getItem() {
        return item;
    }

    @JsonProperty("2")
    public boolean isActive() {
        return active;
    }

    @JsonProperty("3")
    public boolean isRetryable() {
        return retryable;
    }

    public void activate() {
        this.active = true;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }
}
