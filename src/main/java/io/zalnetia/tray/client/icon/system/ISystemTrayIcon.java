package io.zalnetia.tray.client.icon.system;

import java.awt.event.ActionListener;
import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * A platform tray icon: it shows what the latest {@link TrayIconSpec} describes until it is
 * closed.
 */
public interface ISystemTrayIcon extends AutoCloseable {

    /**
     * Shows the spec. Does nothing once the icon is closed.
     */
    void update(TrayIconSpec icon);

    /**
     * False once the icon is closed, or when there is no icon at all.
     */
    boolean isActive();

    @Override
    void close();

    /**
     * A null field leaves the current image, click action or menu as it is.
     */
    record TrayIconSpec(TrayIconImage image, ActionListener clickListener, List<MenuElement> menu) {
    }

    /**
     * The icon's file name, where its image is read from, and the tooltip shown with it.
     */
    record TrayIconImage(String name, URL url, String tooltip) {
    }

    /**
     * One menu line: a clickable item, a plain (disabled) label, or a separator.
     */
    record MenuElement(Type type, String label, ActionListener listener) {
        public enum Type {
            REGULAR,
            DISABLED,
            SEPARATOR
        }

        public static MenuElement item(String label, ActionListener listener) {
            return new MenuElement(Type.REGULAR, Objects.requireNonNull(label), Objects.requireNonNull(listener));
        }

        public static MenuElement label(String label) {
            return new MenuElement(Type.DISABLED, Objects.requireNonNull(label), null);
        }

        public static MenuElement separator() {
            return new MenuElement(Type.SEPARATOR, null, null);
        }
    }
}
