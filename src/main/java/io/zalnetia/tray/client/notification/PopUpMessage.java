package io.zalnetia.tray.client.notification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.swing.JOptionPane;

/**
 * Pop-up messages for the application. A pop-up message is a dialog that displays a message and
 * has an option to dismiss it. It will be shown only when not yet present.
 */
public enum PopUpMessage implements PopUpStyle {
  /**
   * Each text is a String.format pattern. Constants with %s need a matching argument or formatting
   * throws; extra arguments are ignored. For example, DISCONNECTED_CACHE_WARNING with "D:" gives
   * "Location 'D:'" and the second line.
   */
  DISCONNECTED_CACHE_WARNING(
      JOptionPane.WARNING_MESSAGE,
      IconFile.DIALOG_WARNING_64,
      "Location '%s'\nseems to be disconnected."),
  NO_CONNECTION_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "You seem to be offline. Please connect to a valid\ninternet connection to perform this operation."),
  NO_LOCK_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "This folder is being written by another user.\nPlease, try this operation later.\nYou can still read all the files inside it."),
  SUSPENDED_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "You can not perform this operation because your\naccount is suspended.\nPlease talk with your admin to solve the issue."),
  /**
   * The reason after the newline comes from the caller. Showing this constant without arguments
   * throws MissingFormatArgumentException.
   */
  NOT_ALLOWED_ERROR(
      JOptionPane.ERROR_MESSAGE, IconFile.DIALOG_ERROR_64, "Operation not allowed!\n%s"),
  NO_SPACE_ON_READ_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "All the data in you local cache is being uploaded.\nPlease wait and try to read later."),
  NO_SPACE_ON_WRITE_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "All the data in you local cache is being uploaded.\nPlease wait and try to write later."),
  STORAGE_LIMIT_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "You have reached the storage limit of %s\nPlease consider upgrading your account!"),
  DOWNLOAD_QUOTA_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "You have reached the download quota of %s.\nPlease consider upgrading your account!"),
  /**
   * The %s sits directly before "Please", so the caller's text needs its own trailing newline or
   * space.
   */
  S3_INITIALISATION_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "%sPlease, check your S3 configuration in the control panel.\nIf the problem persists, please contact support at support@acme.example."),
  FS_INITIALISATION_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "Please, check your mount-point location (Storage Folder).\nIf the problem continues, please contact support at support@acme.example."),
  VOLUME_MOUNT_POINT_ERROR(
      JOptionPane.ERROR_MESSAGE, IconFile.DIALOG_ERROR_64, "Mount-point error: %s"),
  INVALID_OBJECT_STATE(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "Could not read %s because it is not fetched.\nPlease fetch the file on the control panel and wait for its state to be completed"),
  TRAY_ICON_NOT_INSTALLED(
      JOptionPane.WARNING_MESSAGE,
      IconFile.DIALOG_WARNING_64,
      "The system tray does not seem to be installed on your computer.\nTo install it, run the '/opt/acme/lib/app/installTrayIcon.sh' command.\nAnd restart the application with the 'acme cli stop' and 'acme' commands"),
  TRAY_ICON_NOT_ENABLED(
      JOptionPane.WARNING_MESSAGE,
      IconFile.DIALOG_WARNING_64,
      "The system tray does not seem to be enabled on your computer.\nTo enable it, run the '/opt/acme/lib/app/setTrayIcon.sh enable' command"),
  UPDATER_UPGRADE_ERROR(
      JOptionPane.ERROR_MESSAGE,
      IconFile.DIALOG_ERROR_64,
      "An update has failed with an error.\nPlease contact us so we can help you fix the issue.\nhttps://acme.example/company/contact-us/"),
  REINSTALL_FROM_PROVIDER(
      JOptionPane.WARNING_MESSAGE,
      IconFile.DIALOG_WARNING_64,
      "Please download the most recent version from your provider and re-install the storage agent");

  /**
   * The enum constant itself is the key of the in-progress guard in PopUpService, so two calls
   * with different arguments count as the same pop-up.
   */
  private final int messageType;
  private final IconFile messageIcon;
  private final String baseMessage;

  /**
   * Constructor that creates a new pop-up message using given show-option parameters.
   *
   * @param messageType Type of message dialog.
   * @param file Icon of the message dialog.
   * @param message Message of the dialog.
   */
  PopUpMessage(final int messageType, final IconFile file, final String message) {
    this.messageType = messageType;
    // Icon constants load when IconFile initialises, so a missing image makes this enum fail to
    // initialise as well.
    this.messageIcon = Objects.requireNonNull(file);
    this.baseMessage = Objects.requireNonNull(message);
  }

  /**
   * Returns the message type.
   *
   * @return Message type of the dialog.
   */
  final int getMessageType() {
    return this.messageType;
  }

  /**
   * Returns the message icon.
   *
   * @return Icon of the dialog.
   */
  final IconFile getMessageIcon() {
    return this.messageIcon;
  }

  /**
   * Returns the message of the dialog.
   *
   * @param args Message format arguments.
   * @return The message of the dialog.
   */
  @SuppressFBWarnings(
      value = "FORMAT_STRING_MANIPULATION",
      justification = "The format is the enum constant's own message; the values shown are arguments")
  Object getMessage(final Object... args) {
    // Newlines in the pattern pass through, and JOptionPane shows each newline-separated part of a
    // String message as its own line.
    return String.format(this.baseMessage, args);
  }

  /**
   * Options that can be chosen in a pop-up message.
   */
  public enum Choice {
    /** Dialog shown and closed. */
    CLOSED,
    /** Pop-up message ignored because already in progress. */
    POP_UP_IGNORED,
  }
}
