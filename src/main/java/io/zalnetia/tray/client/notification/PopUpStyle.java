package io.zalnetia.tray.client.notification;

import io.zalnetia.common.AppPaths;

/**
 * Default pop-up style information including the application logo, title and preferred fonts.
 * Highly customisable.
 */
interface PopUpStyle {
  /**
   * Large application logo, 256x256.
   */
  default IconFile getLargeLogo() {
    // Enum constants use these defaults. Each method can be overridden in a constant body, the way
    // PopUpPredicate overrides getOptionConfirmationPopUp.
    return IconFile.DIALOG_LOGO_LIGHT_256;
  }

  /**
   * Small application logo, 32x32.
   */
  default IconFile getSmallLogo() {
    return IconFile.DIALOG_LOGO_DARK_32;
  }

  /**
   * Brand-specific title of the application.
   */
  default String getAppTitle() {
    return AppPaths.getPrettyName();
  }

  /**
   * Font used for the message of the dialog.
   */
  default FontFile getMessageFont() {
    return FontFile.LATO_REGULAR;
  }

  /**
   * Message font size.
   */
  default int getMessageFontSize() {
    // The size is passed to Font.deriveFont as points. The message and the buttons both default to
    // 14.
    return 14;
  }

  /**
   * Font used for the buttons of the dialog.
   */
  default FontFile getButtonFont() {
    return FontFile.LATO_REGULAR;
  }

  /**
   * Button font size.
   */
  default int getButtonFontSize() {
    return 14;
  }
}
