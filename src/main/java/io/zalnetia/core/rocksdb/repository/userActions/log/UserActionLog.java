/*
 * A log entry holding a type and a message, keyed by timestamp text built by FileNames.logName.
 * Only the type and message go to JSON. Every construction, the JSON one included, stamps the
 * entry with the current time through updateTimestamp, which passes through setKey. getTimestamp
 * parses that text back to an Instant, and toString formats it together with the type and message.
 */
package io.zalnetia.core.rocksdb.repository.userActions.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.FileNames;
import io.zalnetia.KeyBearing;

import java.time.Instant;
import java.util.Objects;

public final class UserActionLog extends KeyBearing
{
    private final UserActionLogType type;
    private final String message;
    private String timestampText;

    @JsonCreator
    public UserActionLog(@JsonProperty("1") UserActionLogType type,
                         @JsonProperty("2") String message)
    {
        this.type = Objects.requireNonNull(type);
        // The message may be null. Only the type is required.
        this.message = message;

        updateTimestamp();
    }

    @JsonProperty("1")
    public UserActionLogType getType()
    {
        return type;
    }

    @JsonProperty("2")
    public String getMessage()
    {
        return message;
    }

    @JsonIgnore
    public String getTimestampText()
    {
        return timestampText;
    }

    @JsonIgnore
    public Instant getTimestamp()
    {
        // Parses timestampText again on each call rather than caching an Instant.
        return FileNames.parseLogInstant(timestampText);

    }

    @JsonIgnore
    public void updateTimestamp()
    {
        // Passes through setKey, so the key and timestampText stay the same value.
        setKey(FileNames.logName(Instant.now()));
    }

    @Override
    public String toString()
    {
        return "%s - [%s] %s".formatted(LocalTimeUtil.formatEpochMillis(getTimestamp().toEpochMilli()), type, message);
    }

    @Override
    protected void setKey(Object key)
    {
        // Rejects null, and a key that isn't a String throws ClassCastException.
        this.timestampText = (String)Objects.requireNonNull(key);
    }
}
