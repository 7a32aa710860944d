/*
 * The console's command groups. LineInput reads and switches the current group through its command
 * completer.
 */
package io.zalnetia.cli.console;

public enum GroupType {
    ROOT,

    ADVANCED,

    VOLUME,

    ANALYTICS,

    CACHE,

    S3_API,

    FILE_SYSTEM,

    TRASH,

    BROWSE_DATA,

    ON_PREM,

    DATA_SYNC,

    SOURCES,

    ROLLBACK,

    CERTIFICATES,

    IMMUTABILITY,

    VERSIONING,

    SETTINGS,

    APP_VERSION,

    PROXY,
}
