/*
 * Lists the cloud lock kinds. Each one carries a short prefix that is sent with cloud lock and
 * unlock requests, and a readable name used in log lines.
 */
package io.zalnetia.core.directoryService.cloudLock;

public enum LockType {
    METADATA("l3"),
    TRASH_GC("gc"),
    METADATA_BEFORE_30_MIGRATION("l");

    private final String type;

    LockType(String type) {
        this.type = type;
    }

    public String asPrefix() {
        return type;
    }

    @Override
    public String toString() {
        return switch (this) {
            case METADATA -> "Metadata Upload";
            case TRASH_GC -> "Trash GC";
            case METADATA_BEFORE_30_MIGRATION -> "Metadata Upload Before 3.0 Migration";
        };
    }
}
