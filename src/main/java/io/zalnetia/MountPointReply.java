/*
 * Immutable JSON reply carrying one mount point string, created by Jackson through its annotated
 * constructor or by the Lombok builder.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MountPointReply {

    @JsonProperty("mountPoint")
    private final String mountPoint;

    @JsonCreator
    public MountPointReply(@JsonProperty("mountPoint") String mountPoint) {
        this.mountPoint = mountPoint;
    }

    @Override
    public String toString() {
        return "TIMountPointReply(mountPoint=" + getMountPoint() + ")";
    }

    public static class MountPointReplyBuilder {
        @Override
        public String toString() {
            return "TIMountPointReply.TIMountPointReplyBuilder(mountPoint=" + mountPoint + ")";
        }
    }
}
