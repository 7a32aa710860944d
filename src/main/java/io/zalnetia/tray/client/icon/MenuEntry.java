package io.zalnetia.tray.client.icon;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.ZalnetiaEnv;

import java.util.Objects;

/**
 * Available tray menu entries.
 */
public enum MenuEntry {

    /** Opens the control panel. */
    CONTROL_PANEL("Control Panel"),

    /** Opens the storage folder. */
    OPEN_STORAGE_FOLDER("Open Storage Folder"),

    /** Agent update entry. */
    UPDATE_AGENT("Update Agent"),

    /** Agent reinstall entry, shown with the update label. */
    REINSTALL_AGENT("Update Agent"),

    /** Settings entry. */
    SETTINGS("Settings"),

    /** Starts the login flow. */
    LOG_IN("Log in"),

    /** Logs out. */
    LOG_OUT("Log out"),

    /** Quits the agent. */
    QUIT("Quit");

    private final String text;

    /**
     * Creates a menu entry with a display label.
     */
    private MenuEntry(String label) {
        final String prefix;
        // Evaluated once per constant when the enum is initialised, so later changes to these
        // flags do not change labels. DEV_EXTRA_MODE counts only when DEV_MODE is also set.
        if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
            if (AppPaths.isDevElevated()) {
                prefix = "[DEV-EXTRA-ADMIN] ";
            } else {
                prefix = "[DEV-EXTRA] ";
            }
        } else if (ZalnetiaEnv.DEV_MODE.asBool()) {
            if (AppPaths.isDevElevated()) {
                prefix = "[DEV-ADMIN] ";
            } else {
                prefix = "[DEV] ";
            }
        } else {
            prefix = "";
        }
        // For example, QUIT in dev mode with elevation reads "[DEV-ADMIN] Quit".
        this.text = prefix + Objects.requireNonNull(label);
    }

    /**
     * Returns the entry text.
     */
    String getText() {
        return this.text;
    }
}
