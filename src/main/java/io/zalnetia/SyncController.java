package io.zalnetia;

/**
 * The session's sync switch: enabled while a user is logged in, paused while the session is
 * locked. Sync is available only when enabled and not paused.
 */
final class SyncController {
    private final ZalnetiaSession session;
    private volatile boolean enabled;
    private volatile boolean paused;

    private SyncController(ZalnetiaSession session) {
        this.session = session;
    }

    static SyncController create(ZalnetiaSession session) {
        return new SyncController(session);
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            paused = false;
        } else {
            // a session that logs in locked starts paused, as the settings keep the lock
            paused = session.isLocked() || ZalnetiaApp.defaultSettings.isSessionLocked();
        }
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    boolean isAvailable() {
        return enabled && !paused;
    }

    void reset() {
        enabled = false;
        paused = false;
    }
}
