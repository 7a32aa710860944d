package io.zalnetia;

/**
 * Where the mounted file system reports the errors the user must see: the client event hooks
 * that the running agent has set.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static ClientEventHooks getInstance() {
        return ClientEventHooks.getInstance();
    }
}
