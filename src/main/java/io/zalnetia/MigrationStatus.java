package io.zalnetia;

import io.zalnetia.core.general.migration.MigrationStep;

/**
 * The state of the data migration shown to clients. A migration is in progress from its first
 * reported step until it completes; a failure keeps it in progress with its error detail, so the
 * API stays refused.
 */
public class MigrationStatus {
    private volatile boolean inProgress;
    private volatile MigrationStep step;
    private volatile String statusMessage;
    private volatile String errorDetail;

    public boolean needsMigration() {
        return inProgress;
    }

    public MigrationStep getStep() {
        return step;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void onStep(MigrationStep step, String message) {
        this.step = step;
        this.statusMessage = message;
        this.inProgress = true;
    }

    public void fail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    /**
     * Ends a migration that ran without failing. A failed one stays reported.
     */
    public void complete() {
        if (errorDetail == null) {
            inProgress = false;
            step = null;
            statusMessage = null;
        }
    }
}
