package io.zalnetia.core.fileSyncTool.source;

import io.zalnetia.common.model.location.FeJobSourceConnectionState;

import java.util.Objects;

/**
 * The last known connection state of a job source, with the error of the last failed probe.
 */
public final class JobSourceConnectionState {

    public enum Type {
        UNKNOWN(FeJobSourceConnectionState.UNKNOWN),
        CONNECTED(FeJobSourceConnectionState.CONNECTED),
        DISCONNECTED(FeJobSourceConnectionState.DISCONNECTED),
        ERROR(FeJobSourceConnectionState.ERROR);

        private final FeJobSourceConnectionState feType;

        Type(FeJobSourceConnectionState feType) {
            this.feType = feType;
        }

        public FeJobSourceConnectionState getFeType() {
            return feType;
        }
    }

    public static final JobSourceConnectionState UNKNOWN = new JobSourceConnectionState(Type.UNKNOWN, null);
    public static final JobSourceConnectionState CONNECTED = new JobSourceConnectionState(Type.CONNECTED, null);
    public static final JobSourceConnectionState DISCONNECTED = new JobSourceConnectionState(Type.DISCONNECTED, null);

    private final Type type;
    private final String errorMessage;

    public JobSourceConnectionState(Type type, String errorMessage) {
        this.type = Objects.requireNonNull(type);
        this.errorMessage = errorMessage;
    }

    public Type getType() {
        return type;
    }

    public Type getStatus() {
        return type;
    }

    /**
     * Null unless the last probe failed.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
