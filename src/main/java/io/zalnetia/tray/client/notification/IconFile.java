package io.zalnetia.tray.client.notification;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import io.zalnetia.common.AppPaths;

/**
 * Icon files supported by the application.
 */
enum IconFile {
  /** Dark logo in PNG format, 32x32. */
  DIALOG_LOGO_DARK_32("dialog-logo-dark32.png", "Acme logo"),
  /** Light logo in PNG format, 256x256. */
  DIALOG_LOGO_LIGHT_256("dialog-logo-light256.png", "Acme logo"),
  /** Question icon in PNG format, 64x64. */
  DIALOG_QUESTION_64("dialog-question64.png", "Acme question"),
  /** Information icon in PNG format, 64x64. */
  DIALOG_INFO_64("dialog-info64.png", "Acme information"),
  /** Warning icon in PNG format, 64x64. */
  DIALOG_WARNING_64("dialog-warning64.png", "Acme warning"),
  /** Error icon in PNG format, 64x64. */
  DIALOG_ERROR_64("dialog-error64.png", "Acme error"),
  ;

  private final String file;
  private final String description;

  /**
   * Constructor that creates a new static enum instance using the given parameters of the icon.
   *
   * @param file The name of the icon file.
   * @param description The description of the icon.
   */
  IconFile(final String file, final String description) {
    this.file = Objects.requireNonNull(file);
    this.description = Objects.toString(description);

    // Fail early if the icon cannot be loaded
    this.getImage();
  }

  /**
   * Returns the icon of the instance.
   *
   * @return The icon of the icon file.
   */
  Icon getIcon() {
    return new ImageIcon(this.getImage(), this.description);
  }

  /**
   * Returns the image of the instance.
   *
   * @return The image of the image file.
   */
  Image getImage() {
    // A white-label icon in the install folder takes precedence over the bundled resource
    final Path whiteLabelIconFile =
        AppPaths.getInstallRoot().resolve("icon").resolve(this.file);
    // The install folder is checked on every call, so a white-label icon placed there wins over
    // the bundled one. ImageIO.read gives null when no reader recognises the file, and that null
    // is returned unchanged.
    if (whiteLabelIconFile.toFile().exists()) {
      try {
        return ImageIO.read(whiteLabelIconFile.toFile());
      } catch (final IOException e) {
        throw new RuntimeException(
            "Could not load white-label icon '" + whiteLabelIconFile + "\"");
      }
    }

    // The name resolves relative to this class's package on the classpath.
    final URL iconResource = IconFile.class.getResource(this.file);
    if (iconResource != null) {
      // Toolkit images load asynchronously, so a malformed file is not detected at this point. The
      // constructor's early call only proves that the resource exists.
      final Image icon = Toolkit.getDefaultToolkit().getImage(iconResource);
      if (icon != null) {
        return icon;
      }
      throw new RuntimeException(String.format("Could not load icon image '%s'", this.file));
    }
    throw new RuntimeException(String.format("Could not load icon resource '%s'", this.file));
  }
}
