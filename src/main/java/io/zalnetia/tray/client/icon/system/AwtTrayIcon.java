package io.zalnetia.tray.client.icon.system;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * AWT-based system tray icon implementation.
 * 
 * <p>
 * Uses {@link java.awt.SystemTray} and {@link java.awt.TrayIcon} to display
 * icons in the system tray.
 * </p>
 */
public class AwtTrayIcon implements ISystemTrayIcon {
  /**
   * Loading this class fails with an initialization error where AWT reports no tray support, so
   * callers must choose another implementation before touching it.
   */
  private static final SystemTray systemTray;
  static {
    if (!SystemTray.isSupported()) {
      throw new RuntimeException("AWT System tray is not supported!");
    }
    systemTray = SystemTray.getSystemTray();
  }

  private final Object lock = new Object();

  /**
   * The underlying AWT tray icon.
   */
  private TrayIcon trayIcon = null;

  /**
   * Whether this icon is still active.
   */
  private volatile boolean active = true;

  /**
   * Updates this system tray icon with the specified specification.
   * 
   * <p>
   * On the first call, the tray icon is created and added to the system tray. On
   * subsequent calls, the existing icon is updated with the new specification.
   * Does nothing once this icon has been closed.
   * </p>
   * 
   * @param icon the tray icon specification containing image, click listener, and
   *             menu
   * @throws NullPointerException  if icon is null
   */
  @Override
  public void update(TrayIconSpec icon) {
    Objects.requireNonNull(icon);

    synchronized (lock) {
      if (!active)
        return;

      // createTrayIcon returns null for a spec without an image. The field then stays null, and a
      // later update retries creation instead of updating.
      if (this.trayIcon == null) {
        this.trayIcon = createTrayIcon(icon);
        return;
      }
      // Later updates are queued and return at once. Errors from image loading are thrown on the
      // event thread, not to this caller.
      updateTrayIcon(this.trayIcon, icon);
    }
  }

  /**
   * Checks if this system tray icon is still active.
   * 
   * <p>
   * An icon becomes inactive after {@link #close()} is called.
   * </p>
   * 
   * @return true if this icon is still active, false otherwise
   */
  @Override
  public boolean isActive() {
    return this.active;
  }

  /**
   * Closes this system tray icon and removes it from the system tray.
   * 
   * <p>
   * After calling this method, the icon becomes inactive and cannot be
   * updated or reused. This method is idempotent.
   * </p>
   */
  @Override
  public void close() {
    synchronized (lock) {
      if (!this.active)
        return;
      if (this.trayIcon != null) {
        // The icon is removed before the flag is cleared. Once inactive, update() returns early,
        // so the icon is never added back.
        systemTray.remove(this.trayIcon);
        this.trayIcon = null;
      }
      this.active = false;
    }
  }

  /**
   * Creates a new AWT tray icon from the specification and adds it to the system
   * tray.
   * 
   * @param icon the tray icon specification
   * @return the created tray icon, or null if the specification has no image
   * @throws RuntimeException if the icon cannot be added to the system tray
   */
  private static TrayIcon createTrayIcon(TrayIconSpec icon) {
    if (icon.image() == null)
      return null;

    // Creation runs on the caller's thread while holding the lock, unlike updates, which go
    // through the event queue.
    TrayIcon trayIcon = new TrayIcon(loadImage(icon.image()));
    // The image is drawn at its own pixel size rather than scaled to the tray slot.
    trayIcon.setImageAutoSize(false);
    trayIcon.setToolTip(icon.image().tooltip());

    if (icon.clickListener() != null) {
      setClickListener(trayIcon, icon.clickListener());
    }

    if (icon.menu() != null) {
      setMenu(trayIcon, icon.menu());
    }

    try {
      // The icon is added only after its listener and menu are set, so it appears fully
      // configured.
      systemTray.add(trayIcon);
    } catch (AWTException e) {
      throw new RuntimeException("Could not initialize AWT Tray Icon", e);
    }

    return trayIcon;
  }

  /**
   * Updates an existing AWT tray icon with new specification values.
   * 
   * <p>
   * All GUI updates are performed on the AWT event queue thread.
   * </p>
   * 
   * @param trayIcon the existing tray icon to update
   * @param icon     the new tray icon specification
   */
  private static void updateTrayIcon(TrayIcon trayIcon, TrayIconSpec icon) {
    runOnEventQueue(() -> {
      // A null field keeps the current value. A spec cannot clear an existing image, listener or
      // menu.
      if (icon.image() != null) {
        trayIcon.setImage(loadImage(icon.image()));
        trayIcon.setToolTip(icon.image().tooltip());
      }
      if (icon.clickListener() != null) {
        setClickListener(trayIcon, icon.clickListener());
      }
      if (icon.menu() != null) {
        setMenu(trayIcon, icon.menu());
      }
    });
  }

  /**
   * Loads an AWT image from the specified icon image descriptor.
   * 
   * @param iconImage the icon image descriptor
   * @return the loaded AWT image
   * @throws UncheckedIOException if the image cannot be read
   */
  private static Image loadImage(TrayIconImage iconImage) {
    try {
      // ImageIO.read returns null when no registered reader recognises the data.
      return ImageIO.read(iconImage.url());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Sets the click listener for the tray icon, removing any existing listeners.
   * 
   * @param trayIcon      the tray icon
   * @param clickListener the click listener to add
   */
  private static void setClickListener(TrayIcon trayIcon, ActionListener clickListener) {
    // Clearing first keeps exactly one click listener attached.
    for (var l : trayIcon.getActionListeners())
      trayIcon.removeActionListener(l);
    trayIcon.addActionListener(clickListener);
  }

  /**
   * Sets the popup menu for the tray icon from the specified menu elements.
   * 
   * @param trayIcon      the tray icon
   * @param menuElements  the list of menu elements
   */
  private static void setMenu(TrayIcon trayIcon, List<MenuElement> menuElements) {
    var menu = trayIcon.getPopupMenu();

    if (menu == null) {
      menu = new PopupMenu();
      trayIcon.setPopupMenu(menu);
    }

    // An existing menu is reused, so it is emptied first to stop items from piling up across
    // updates.
    menu.removeAll();

    for (MenuElement element : menuElements) {
      switch (element.type()) {
        case REGULAR -> {
          MenuItem mi = new MenuItem(element.label());
          mi.addActionListener(element.listener());
          menu.add(mi);
        }
        // Disabled items get no listener.
        case DISABLED -> {
          MenuItem mi = new MenuItem(element.label());
          mi.setEnabled(false);
          menu.add(mi);
        }
        case SEPARATOR -> menu.addSeparator();
      }
    }
  }

  /**
   * Runs the specified runnable on the AWT event queue thread.
   * 
   * @param runnable the task to run
   */
  private static void runOnEventQueue(Runnable runnable) {
    EventQueue.invokeLater(runnable);
  }
}
