/*
 * Kinds of dynamic completion that a DynamicNode asks the ConsoleCompleter to supply.
 */
package io.zalnetia.cli.node;

public enum CompletionType {
    VOLUME,
    CACHE,
    ON_PREM,
    FILE_SYSTEM,
    CERTIFICATE,
    JOB,
    SOURCE,
    OBJECT,
    TRASH,
    ROLLBACK,
    ACTION_ID,
    TRASH_ACTION_ID,
    DATE_TIME,
    DATE,
    TIME,
    JOB_ACTIVE
}
