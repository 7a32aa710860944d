package io.zalnetia.objectStorage.clouds;

import java.util.Objects;

/**
 * Rehydration status of a stored object. toString gives the display message rather than the
 * constant name.
 */
public enum RehydrationState {
    /**
     * Rehydration does not apply to the object.
     */
    NOT_EXIST("Not applicable"),
    /**
     * Not rehydrated.
     */
    UNDONE("Undone"),
    /**
     * Rehydration in progress.
     */
    IN_PROGRESS("In progress"),
    /**
     * Successfully rehydrated.
     */
    COMPLETED("Completed");

    private final String message;

    RehydrationState(String message) {
        // A null message fails at class initialisation, so toString never returns null.
        this.message = Objects.requireNonNull(message);
    }

    @Override
    public String toString() {
        return message;
    }
}
