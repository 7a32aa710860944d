/*
 * Labels which side of a file sync an error came from, printed with capitalised names.
 */
package io.zalnetia.core.fileSyncTool;

public enum FileSyncErrorOrigin {
    SOURCE,
    DESTINATION,
    OTHER;

    @Override
    public String toString() {
        return switch(this) {
            case SOURCE -> "Source";
            case DESTINATION -> "Destination";
            case OTHER -> "Other";
        };
    }
}
