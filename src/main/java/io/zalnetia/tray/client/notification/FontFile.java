package io.zalnetia.tray.client.notification;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

/**
 * Font files supported by the application.
 */
enum FontFile {
  /** Lato Regular font. */
  LATO_REGULAR("Lato-Regular.ttf", Font.TRUETYPE_FONT),
  /** Lato Italic font. */
  LATO_ITALIC("Lato-Italic.ttf", Font.TRUETYPE_FONT),
  /** Lato Semibold font. */
  LATO_SEMIBOLD("Lato-Semibold.ttf", Font.TRUETYPE_FONT),
  /** Lato Bold font. */
  LATO_BOLD("Lato-Bold.ttf", Font.TRUETYPE_FONT),
  ;

  private final Font font;

  /**
   * Constructor that creates a new static enum instance using the given parameters of the font.
   *
   * @param name The name of the font file.
   * @param fontType The font type to be passed as-is into `Font#createFont()`.
   */
  FontFile(final String name, final int fontType) {
    // The name resolves relative to this class's package, so each .ttf file must sit beside it on
    // the classpath. Any failure throws from the constructor, and that fails initialisation of the
    // whole enum, not just one constant.
    try (final InputStream is = FontFile.class.getResourceAsStream(name)) {
      if (is == null) {
        throw new RuntimeException(String.format("Could not load font resource '%s'", name));
      }
      final Font font = Font.createFont(fontType, is);
      // Registering makes the font available by family name to other components as well, not only
      // through getFont().
      GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
      this.font = font;
    } catch (final IOException | FontFormatException e) {
      throw new RuntimeException(String.format("Error while reading font stream '%s'", name), e);
    }
  }

  /**
   * Returns the font of the instance derived from the selected resource.
   *
   * @return The font of the font file.
   */
  Font getFont() {
    return this.font;
  }
}
