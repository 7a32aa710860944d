/*
 * Stages of a migration; post-login migration first reports INITIALIZATION.
 */
package io.zalnetia.core.general.migration;

public enum MigrationStep {
    INITIALIZATION,
    CACHE,
    METADATA,
    DATA_QUEUE
}
