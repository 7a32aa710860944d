/*
 * Models the JSON error body sent with a failed request, bound by Jackson through the annotated
 * fields and setters; ZalnetiaServerException takes its message, status, error and timestamp from
 * it.
 */
package io.zalnetia.client.exceptions.server;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class ZalnetiaExceptionResponseBody {
    @JsonProperty("status")
    private Integer status;
    @JsonProperty("message")
    private String message;
    /**
     * Marked nullable; GenericServerException compares it with Objects.equals, which accepts null.
     */
    @JsonProperty("error")
    @Nullable
    private String error;
    /**
     * Bound from the JSON key ts, not timestamp.
     */
    @JsonProperty("ts")
    private Instant timestamp;

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    @JsonProperty("status")
    public void setStatus(Integer value) {
        this.status = value;
    }

    @JsonProperty("message")
    public void setMessage(String value) {
        this.message = value;
    }

    @JsonProperty("error")
    public void setError(@Nullable String value) {
        this.error = value;
    }

    @JsonProperty("ts")
    public void setTimestamp(Instant value) {
        this.timestamp = value;
    }

    @Override
    public String toString() {
        // Uses the JSON key name ts for the timestamp in the printed text.
        return "ZalnetiaExceptionResponseBody(status=" + getStatus() + ", message=" + getMessage() + ", error=" + getError() + ", ts=" + getTimestamp() + ")";
    }
}
