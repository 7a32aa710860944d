/*
 * Represents an old job with no schedule: its type is NONE and it converts to a new NoneSchedule.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.NoneSchedule;

public final class OldJobScheduleNone extends OldJobSchedule {

    @Override
    public Type getType() {
        return Type.NONE;
    }

    @Override
    public JobSchedule toSchedule() {
        return new NoneSchedule();
    }

}
