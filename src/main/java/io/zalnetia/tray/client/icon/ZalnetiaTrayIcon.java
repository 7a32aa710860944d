/*
 * Turns status replies into a platform tray icon and its menu. The constructor picks the system
 * icon (a no-op one when disabled, AWT on Windows and Mac, AppIndicator elsewhere). `update`
 * snapshots each reply into a TrayState and rebuilds the icon spec through `applyState` only when
 * the snapshot differs from the last one applied. Menu clicks call the listener with the entry and
 * any attached data. `show` must be called before updates take effect, and `close` clears the
 * remembered state so a later accepted update rebuilds the icon; all three synchronize on one
 * lock.
 */
package io.zalnetia.tray.client.icon;

import io.zalnetia.TIStatusReply;
import io.zalnetia.common.AppPaths;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.tray.client.icon.system.AppIndicatorTrayIcon;
import io.zalnetia.tray.client.icon.system.AwtTrayIcon;
import io.zalnetia.tray.client.icon.system.ISystemTrayIcon;
import io.zalnetia.tray.client.icon.system.ISystemTrayIcon.MenuElement;
import io.zalnetia.tray.client.icon.system.ISystemTrayIcon.TrayIconImage;
import io.zalnetia.tray.client.icon.system.ISystemTrayIcon.TrayIconSpec;
import io.zalnetia.tray.client.icon.system.NoOpTrayIcon;

import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import jnr.posix.util.Platform;

import static io.zalnetia.tray.client.icon.MenuEntry.*;

/**
 * Adapts the platform-specific tray icon with Zalnetia tray logic.
 */
public final class ZalnetiaTrayIcon implements AutoCloseable  {

    /**
     * Guards `active` and `lastState`; `show`, `update` and `close` all hold it, so a state is
     * never applied concurrently with a close.
     */
    private final Object lock;
    private final ISystemTrayIcon systemIcon;
    private final BiConsumer<MenuEntry, Object> listener;
    /**
     * Null means no state has been applied yet or the icon was closed; `update` then always
     * applies the new state.
     */
    private TrayState lastState;
    /**
     * Starts false and is set only by `show`; `close` does not reset it.
     */
    private boolean active;

    /**
     * Creates an active tray icon bound to a listener.
     */
    public static ZalnetiaTrayIcon create(BiConsumer<MenuEntry, Object> listener) {
        return new ZalnetiaTrayIcon(listener, true);
    }

    /**
     * Creates a disabled tray icon.
     */
    public static ZalnetiaTrayIcon createDisabled() {
        // The empty listener means clicks on this icon's menu do nothing, whatever the system icon
        // does.
        return new ZalnetiaTrayIcon((entry, data) -> {}, false);
    }

    /**
     * Creates a tray icon using the platform-specific implementation.
     */
    private ZalnetiaTrayIcon(BiConsumer<MenuEntry, Object> listener, boolean enabled) {
        // A disabled icon always gets the no-op implementation, regardless of platform; every
        // platform other than Windows and Mac, not only Linux, gets AppIndicator.
        if (!enabled) {
            systemIcon = new NoOpTrayIcon();
        } else if (Platform.IS_WINDOWS || Platform.IS_MAC) {
            systemIcon = new AwtTrayIcon();
        } else {
            systemIcon = new AppIndicatorTrayIcon();
        }
        this.listener = Objects.requireNonNull(listener);
        // Updates arriving before `show` are dropped, not queued.
        this.active = false;
        this.lastState = null;
        this.lock = new Object();
    }

    /**
     * Enables applying states to the tray icon.
     */
    public void show() {
        synchronized (lock) {
            active = true;
        }
    }

    /**
     * Applies a new tray state from a status reply.
     */
    public void update(TIStatusReply statusReply) {
        synchronized (lock) {
            // Dropped updates leave `lastState` unchanged, so the first accepted update is
            // compared against whatever was applied before, or applied fully if nothing was.
            if (!active || !systemIcon.isActive()) {
                return;
            }

            // The reinstall download link is stored as the snapshot's version and later becomes
            // the data passed with the agent entry.
            final var newState = new TrayState(
                statusReply.isLoggedIn(),
                statusReply.isConnectedToInternet(),
                statusReply.isSessionLocked(),
                statusReply.isFileSystemMounted(),
                statusReply.isUpdateAvailable(),
                statusReply.isReinstallNeeded(),
                statusReply.getReinstallDownloadLink());
            // Equality covers all seven fields, so a change that keeps the icon status can still
            // rebuild the menu. For example, the file system becoming mounted turns Open Storage
            // Folder from a label into a clickable item.
            if (lastState == null || !lastState.equals(newState)) {
                applyState(newState);
                // Set only after `applyState` returns, so if applying throws, the same state is
                // tried again on the next update.
                this.lastState = newState;
            }
        }
    }

    /**
     * Applies tray state to the system icon.
     */
    private void applyState(TrayState newState) {
        // The cases cover all five IconStatus values, so every snapshot produces a spec.
        switch (newState.getStatus()) {
            case LOGGED_OUT:
                // When logged out, clicking the icon itself triggers LOG_IN; the menu offers no
                // control panel, storage folder or log-out entries.
                systemIcon.update(
                    new TrayIconSpec(
                        newState.getStatus().getIcon(),
                        actionFor(LOG_IN),
                        List.of(
                            statusElement(newState.getStatus()),
                            MenuElement.separator(),
                            agentElement(newState),
                            menuItem(SETTINGS, true),
                            menuItem(LOG_IN, true),
                            MenuElement.separator(),
                            menuItem(QUIT, true)
                        )
                    )
                );
                break;
            case LOGGED_IN_INTERNET_DOWN:
            case LOGGED_IN:
            case LOGGED_IN_LOCKED:
            case LOGGED_IN_LOCKED_INTERNET_DOWN:
                // In every logged-in status, clicking the icon opens the control panel. Log out is
                // clickable only when the session is not locked; for example, logged in, locked
                // and offline gives LOGGED_IN_LOCKED_INTERNET_DOWN, a grey icon, and Log out as a
                // plain label.
                systemIcon.update(
                    new TrayIconSpec(
                        newState.getStatus().getIcon(),
                        actionFor(CONTROL_PANEL),
                        List.of(
                            statusElement(newState.getStatus()),
                            MenuElement.separator(),
                            menuItem(CONTROL_PANEL, true),
                            menuItem(OPEN_STORAGE_FOLDER, newState.isFolderReady()),
                            agentElement(newState),
                            menuItem(LOG_OUT, newState.getStatus() != IconStatus.LOGGED_IN_LOCKED && newState.getStatus() != IconStatus.LOGGED_IN_LOCKED_INTERNET_DOWN),
                            MenuElement.separator(),
                            menuItem(QUIT, true)
                        )
                    )
                );
                break;
        }
    }

    /**
     * Builds the text status element for a tray state.
     */
    private static MenuElement statusElement(IconStatus status) {
        // A label has no action, so the status line is never clickable.
        return MenuElement.label(status.getStatusText());
    }

    /**
     * Builds the agent update menu item based on tray state.
     */
    private MenuElement agentElement(TrayState newState) {
        // Reinstall takes precedence over update, and both entries show the same text. The
        // listener can only tell them apart by the entry it receives. Either entry is clickable
        // only when an update is available, even if a reinstall is needed.
        final var menuEntry = newState.isNeedsReinstall() ? REINSTALL_AGENT : UPDATE_AGENT;
        return menuItemWithData(menuEntry, newState.isUpdateAvailable(), newState.getVersion());
    }

    /**
     * Creates a standard menu item bound to an entry.
     */
    private MenuElement menuItem(MenuEntry entry, boolean enabled) {
        return menuItemWithData(entry, enabled, null);
    }

    /**
     * Creates a menu item with associated data.
     */
    private MenuElement menuItemWithData(MenuEntry entry, boolean enabled, Object data) {
        // A disabled entry becomes a plain label with the same text rather than an inactive item,
        // so it has no action attached.
        if (enabled) {
            return MenuElement.item(entry.getText(), actionWithData(entry, data));
        } else {
            return MenuElement.label(entry.getText());
        }
    }

    /**
     * Returns an action for a menu entry.
     */
    private ActionListener actionFor(MenuEntry entry) {
        return actionWithData(entry, null);
    }

    /**
     * Returns an action for a menu entry with data.
     */
    private ActionListener actionWithData(MenuEntry entry, Object data) {
        // Entry and data are captured when the menu is built, so a click reports the values of the
        // state that built that menu. The event itself is ignored.
        return _event -> listener.accept(entry, data);
    }

    /**
     * Removes the tray icon from the system.
     */
    @Override
    public void close() {
        // `lastState` is reset only when the system icon was active. `active` stays true, so a
        // later update is applied again in full.
        synchronized (lock) {
            if (systemIcon.isActive()) {
                systemIcon.close();
                lastState = null;
            }
        }
    }

    /**
     * Immutable snapshot of the reply fields that shape the icon; its value equality drives the
     * change check in `update`.
     */
    private static final class TrayState {

        private final boolean loggedIn;
        private final boolean online;
        private final boolean locked;
        private final boolean folderReady;
        private final boolean updateAvailable;
        private final boolean needsReinstall;
        private final String version;

        /**
         * Creates a tray state snapshot.
         */
        TrayState(boolean loggedIn, boolean online, boolean locked, boolean folderReady, boolean updateAvailable, boolean needsReinstall, String version) {
            this.loggedIn = loggedIn;
            this.online = online;
            this.locked = locked;
            this.folderReady = folderReady;
            this.updateAvailable = updateAvailable;
            this.needsReinstall = needsReinstall;
            this.version = version;
        }

        /** Returns whether the user is logged in. */
        boolean isLoggedIn() {
            return loggedIn;
        }

        /** Returns whether the client is online. */
        boolean isOnline() {
            return online;
        }

        /** Returns whether the session is locked. */
        public boolean isLocked() {
            return locked;
        }

        /** Returns whether the storage folder is ready. */
        boolean isFolderReady() {
            return folderReady;
        }

        /** Returns whether an update is available. */
        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        /** Returns whether a reinstall is needed. */
        public boolean isNeedsReinstall() {
            return needsReinstall;
        }

        /** Returns the data passed with the agent update entry. */
        public String getVersion() {
            return version;
        }

        /**
         * Derives the icon status from the tray state.
         */
        IconStatus getStatus() {
            // Logged out overrides every other flag, and locked wins over online. For example,
            // loggedIn=true, locked=false and online=false give LOGGED_IN_INTERNET_DOWN.
            // folderReady, update and reinstall flags never affect the status.
            if (this.loggedIn) {
                if (this.locked && !this.online) {
                    return IconStatus.LOGGED_IN_LOCKED_INTERNET_DOWN;
                } else if (this.locked) {
                    return IconStatus.LOGGED_IN_LOCKED;
                } else if (this.online) {
                    return IconStatus.LOGGED_IN;
                } else {
                    return IconStatus.LOGGED_IN_INTERNET_DOWN;
                }
            } else {
                return IconStatus.LOGGED_OUT;
            }
        }

        /**
         * Hashes the same seven fields that `equals` compares, keeping the two consistent.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.loggedIn, this.online, this.locked, this.folderReady, this.updateAvailable, this.needsReinstall, this.version);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof TrayState o &&
                this.loggedIn == o.loggedIn &&
                this.online == o.online &&
                this.locked == o.locked &&
                this.folderReady == o.folderReady &&
                this.updateAvailable == o.updateAvailable &&
                this.needsReinstall == o.needsReinstall &&
                Objects.equals(this.version, o.version);
        }
    }

    /**
     * Pairs each status with the icon colour and the status line shown at the top of the menu.
     */
    private enum IconStatus {

        /** Logged in and online. */
        LOGGED_IN(IconFile.NORM, "Connected"),

        /** Logged in without internet connectivity. */
        LOGGED_IN_INTERNET_DOWN(IconFile.GREY, "No internet"),

        /** Logged in with a locked session. */
        LOGGED_IN_LOCKED(IconFile.NORM, "Session locked"),

        /** Logged in and locked without internet. */
        LOGGED_IN_LOCKED_INTERNET_DOWN(IconFile.GREY, "Session locked (no internet)"),

        /** Logged out. */
        LOGGED_OUT(IconFile.GREY, "Disconnected");

        private final IconFile iconFile;
        private final String statusText;

        /**
         * Creates an icon status with an icon and status text.
         */
        private IconStatus(IconFile iconFile, String statusText) {
            // Same prefix rule as MenuEntry. The flags are read once, when the enum's constants
            // are initialized, so later changes to them do not change the text.
            final String prefix;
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
            this.iconFile = Objects.requireNonNull(iconFile);
            this.statusText = prefix + Objects.requireNonNull(statusText);
        }

        /**
         * Builds the tray icon image spec for this status.
         */
        ISystemTrayIcon.TrayIconImage getIcon() {
            // Builds a new image on each call, so the icon location is resolved again each time,
            // including the file system check for a custom icon.
            return new TrayIconImage(this.iconFile.getFileName(), this.iconFile.getURL(), AppPaths.getPrettyName());
        }

        /**
         * Returns the status text line.
         */
        String getStatusText() {
            return this.statusText;
        }

    }

    /**
     * These are compile-time String constants, so the nested IconFile enum can use them even
     * though they are declared after IconStatus.
     */
    private static final String NORM_LARGE_PNG = "tray-logo64-norm.png";
    private static final String NORM_SMALL_PNG = "tray-logo16-norm.png";
    private static final String NORM_SVG = "tray-logo-norm.svg";

    private static final String GREY_LARGE_PNG = "tray-logo64-grey.png";
    private static final String GREY_SMALL_PNG = "tray-logo16-grey.png";
    private static final String GREY_SVG = "tray-logo-grey.svg";

    private enum IconFile {
        NORM(NORM_LARGE_PNG, NORM_SMALL_PNG, NORM_SVG),
        GREY(GREY_LARGE_PNG, GREY_SMALL_PNG, GREY_SVG);

        private final String fileName;

        /**
         * Creates an icon file descriptor based on the platform.
         */
        private IconFile(String largePngFileName, String smallPngFileName, String svgFileName) {
            // Windows uses the 16px PNG and Linux the SVG; every other platform, Mac included,
            // gets the 64px PNG.
            if (Platform.IS_WINDOWS) {
                this.fileName = Objects.requireNonNull(smallPngFileName);
            } else if (Platform.IS_LINUX) {
                this.fileName = Objects.requireNonNull(svgFileName);
            } else {
                this.fileName = Objects.requireNonNull(largePngFileName);
            }
            // Resolving here makes a missing icon fail when IconFile is first initialized. The
            // RuntimeException then surfaces as an ExceptionInInitializerError rather than at the
            // first icon update.
            getURL(); // sanity check
        }

        /**
         * Returns the icon file name.
         */
        String getFileName() {
            return this.fileName;
        }

        /**
         * Resolves the URL of the icon resource or file.
         */
        URL getURL() {
            // A file named like the icon under the install root's icon directory takes precedence
            // over the bundled resource.
            final var customIconFile = AppPaths.getInstallRoot().resolve("icon").resolve(this.fileName);
            if (customIconFile.toFile().exists()) {
                try {
                    return customIconFile.toUri().toURL();
                } catch (MalformedURLException ex) {
                    throw new RuntimeException("Could not load white-label icon '" + customIconFile + "'");
                }
            }

            // Class.getResource resolves a relative name against the package of IconFile, so the
            // bundled icons must sit in that package's resource directory.
            final var classLoader = IconFile.class;
            final var iconUrl = classLoader.getResource(this.fileName);
            if (iconUrl != null) {
                return iconUrl;
            }

            // Reached only when neither a custom file nor a bundled resource exists.
            throw new RuntimeException("Could not load icon resource");
        }
    }
}
