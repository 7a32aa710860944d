package io.zalnetia.tray.client.icon.system;

/**
 * No-operation system tray icon implementation.
 * 
 * <p>
 * This implementation does not actually display an icon in the system tray
 * and does nothing when icon updates are requested.
 * </p>
 */
public final class NoOpTrayIcon implements ISystemTrayIcon {

  /**
   * Updates this system tray icon with the specified specification.
   * 
   * <p>
   * This implementation does nothing, as no system tray icon is displayed.
   * </p>
   * 
   * @param icon the tray icon specification (ignored)
   */
  @Override
  public void update(TrayIconSpec icon) {
  }

  /**
   * Checks if this system tray icon is still active.
   * 
   * <p>
   * This implementation always returns false, as there is no icon to track.
   * </p>
   * 
   * @return false
   */
  @Override
  public boolean isActive() {
    // Reports inactive from the start, unlike the other implementations, which are active until
    // close().
    return false;
  }

  /**
   * Closes this system tray icon.
   * 
   * <p>
   * This implementation does nothing, as there is no icon to close.
   * </p>
   */
  @Override
  public void close() {
  }
}
