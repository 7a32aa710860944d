package io.zalnetia.tray.client.notification;

import java.util.Objects;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import jnr.posix.util.Platform;

/**
 * Java Look & Feels supported by the application.
 */
enum LaF {
  /** Windows Look & Feel. */
  WINDOWS("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"),
  /** macOS Look & Feel. */
  APPLE_AQUA("com.apple.laf.AquaLookAndFeel"),
  /** GTK Look & Feel. */
  GTK("com.sun.java.swing.plaf.gtk.GTKLookAndFeel"),
  /** Cross-platform Look & Feel. */
  NIMBUS("javax.swing.plaf.nimbus.NimbusLookAndFeel"),
  ;

  private final String lafClass;

  /**
   * Returns the default Look & Feel per platform.
   *
   * @return The Look & Feel.
   */
  static LaF getDefault() {
    // The checks run in this order. An OS matching none of them gets the fallback. Class names are
    // resolved only in setLookAndFeel, so an unavailable one fails there, not here.
    if (Platform.IS_WINDOWS) {
      return WINDOWS;
    } else if (Platform.IS_MAC) {
      return APPLE_AQUA;
    } else if (Platform.IS_LINUX) {
      return GTK;
    }
    return getFallback();
  }

  /**
   * Returns the fallback Look & Feel.
   *
   * @return The Look & Feel.
   */
  static LaF getFallback() {
    return NIMBUS;
  }

  /**
   * Constructor that creates a new static enum instance using the given parameters of the Look &
   * Feel.
   *
   * @param lafClass The class of the Look & Feel.
   */
  LaF(final String lafClass) {
    this.lafClass = Objects.requireNonNull(lafClass);
  }

  /**
   * Sets the Look & Feel in the UIManager.
   *
   * @throws UnsupportedOperationException If the Look & Feel is not supported.
   */
  void setLookAndFeel() throws UnsupportedOperationException {
    try {
      // This changes the look and feel for the whole JVM. Components created earlier keep their
      // old UI.
      UIManager.setLookAndFeel(this.lafClass);
    } catch (final ClassNotFoundException
        | InstantiationException
        | IllegalAccessException
        | UnsupportedLookAndFeelException e) {
      // Every loading or support failure is wrapped in one unchecked type, so a caller can catch
      // it and try another constant.
      throw new UnsupportedOperationException(e);
    }
  }
}
