/*
 * Binds notification kinds to their JSON strings; asString and toString return the string and
 * fromString finds the constant whose string matches ignoring case.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum NotificationType {
    JOB_REPORT("jobReport"),
    JOB_ERROR("jobError"),
    CUSTOM_NODE_FAILURE("customNodeFailure"),
    CUSTOM_NODE_RESTORED("customNodeRestored"),
    LOW_DISK_SPACE("lowDiskSpace"),
    OUTDATED_VERSION("outdatedVersion");

    private final String value;

    NotificationType(String value) {
        this.value = value;
    }

    @JsonValue
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static NotificationType fromString(String input) {
        for (var item : NotificationType.values()) {
            if (item.value.equalsIgnoreCase(input)) {
                return item;
            }
        }
        // No match, including null input, gives null; for example "JOBREPORT" gives JOB_REPORT,
        // while "job_report" gives null.
        return null;
    }
}
