package io.zalnetia.core.directoryService;

import io.zalnetia.client.model.Volume;

/**
 * Settings of one fragment serialization: the volume whose trash, versioning and migration
 * settings apply, the rollback time before which deleted versions are dropped, and whether block
 * access times are recorded.
 */
public class SerializeOptions {
    private final Volume context;
    private final long filter;
    private final boolean recordAccess;

    public SerializeOptions(Volume context, long rollbackTime, boolean recordAccess) {
        this.context = context;
        this.filter = rollbackTime;
        this.recordAccess = recordAccess;
    }

    public Volume getContext() {
        return context;
    }

    /** The rollback time, in epoch milliseconds. */
    public long getFilter() {
        return filter;
    }

    public boolean shouldRecordAccess() {
        return recordAccess;
    }
}
