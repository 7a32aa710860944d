package io.zalnetia.tray.client.notification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.swing.JOptionPane;

/**
 * Pop-up predicates for the application. A pop-up predicate is a dialog that displays a message
 * and has a yes or no option to choose. It will be shown only when not yet present.
 */
public enum PopUpPredicate implements PopUpStyle {
  PRIVATE_NODES(
      JOptionPane.WARNING_MESSAGE,
      IconFile.DIALOG_WARNING_64,
      "There are Private nodes that require configuration",
      "Configure",
      "Cancel"),
  /**
   * %s takes the new version text. Both NEW_VERSION constants need it.
   */
  NEW_VERSION_WITH_REINSTALL(
      JOptionPane.INFORMATION_MESSAGE,
      IconFile.DIALOG_INFO_64,
      "A new version of your Storage Agent (%s) is available.\nDownload it and re-install the storage agent.",
      "Download",
      "Ask me later"),
  NEW_VERSION_WITH_UPDATE(
      JOptionPane.INFORMATION_MESSAGE,
      IconFile.DIALOG_INFO_64,
      "A new version of your Storage Agent (%s) is available.\nWould you like to update now?",
      "Update",
      "Ask me later"),
  OUTDATED_SERIALIZATION(
      JOptionPane.INFORMATION_MESSAGE,
      IconFile.DIALOG_INFO_64,
      "You need to update the version of your Storage Agent to access your data.\nIt's time to take advantage of the improvements this new version brings.\n\nTake this chance to update now.",
      "Update now",
      "Cancel") {
    // With this override, any answer other than the yes option opens
    // OUTDATED_SERIALIZATION_CANCEL. This dialog closes only once that one returns YES; otherwise
    // it is shown again.
    @Override
    PopUpPredicate getOptionConfirmationPopUp() {
      return OUTDATED_SERIALIZATION_CANCEL;
    }
  },
  /**
   * The confirmation constants do not override getOptionConfirmationPopUp, so their own answer is
   * final and the chain stops after one level.
   */
  OUTDATED_SERIALIZATION_CANCEL(
      JOptionPane.QUESTION_MESSAGE,
      IconFile.DIALOG_QUESTION_64,
      "Cancel Update?\nTo keep accessing your data, please update\nthe version of your Storage Agent.",
      "Yes",
      "No"),
  OUTDATED_SERIALIZATION_REINSTALL(
      JOptionPane.INFORMATION_MESSAGE,
      IconFile.DIALOG_INFO_64,
      "You need to re-install the new version of your Storage Agent to access your data\nIt's time to take advantage of the improvements this new version brings.\n\nDownload this new version and re-install the storage agent.",
      "Download",
      "Cancel") {
    @Override
    PopUpPredicate getOptionConfirmationPopUp() {
      return OUTDATED_SERIALIZATION_REINSTALL_CANCEL;
    }
  },
  OUTDATED_SERIALIZATION_REINSTALL_CANCEL(
      JOptionPane.QUESTION_MESSAGE,
      IconFile.DIALOG_QUESTION_64,
      "Are you sure you want to cancel?\nTo keep accessing your data, please download and re-install\nthe new version of your Storage Agent.",
      "Yes",
      "No"),
  NO_INTERNET_CONNECTION_ON_STARTUP(
      JOptionPane.WARNING_MESSAGE,
      IconFile.DIALOG_WARNING_64,
      "The Storage Agent cannot start due to an Internet connection issue.\nYou may have to configure a valid proxy in Settings.",
      "Go to Settings",
      "Cancel");

  private final int messageType;
  private final IconFile messageIcon;
  private final String baseMessage;
  private final String yesOption;
  private final String noOption;

  /**
   * Constructor that creates a new pop-up predicate using given show-option parameters.
   *
   * @param messageType Type of message dialog.
   * @param file Icon of the message dialog.
   * @param message Message of the dialog.
   * @param yes Text of the yes option.
   * @param no Text of the no option.
   */
  PopUpPredicate(
      final int messageType,
      final IconFile file,
      final String message,
      final String yes,
      final String no) {
    this.messageType = messageType;
    this.messageIcon = Objects.requireNonNull(file);
    this.baseMessage = Objects.requireNonNull(message);
    this.yesOption = Objects.requireNonNull(yes);
    this.noOption = Objects.requireNonNull(no);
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
   * Returns the yes option.
   *
   * @return The yes option of the dialog.
   */
  final Object getYesOption() {
    // The type is Object because PopUpService looks up the pressed button by equals against these
    // same strings.
    return this.yesOption;
  }

  /**
   * Returns the no option.
   *
   * @return The no option of the dialog.
   */
  final Object getNoOption() {
    return this.noOption;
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
    return String.format(this.baseMessage, args);
  }

  /**
   * Return the initial option.
   *
   * @return Initial option of the dialog.
   */
  Object getInitialOption() {
    // The yes option is preselected, so pressing Enter on a fresh dialog chooses it.
    return this.yesOption;
  }

  /**
   * Return the optional reconfirmation pop-up.
   *
   * @return Nullable optional reconfirmation pop-up.
   */
  PopUpPredicate getOptionConfirmationPopUp() {
    // Null means no reconfirmation, and PopUpService then passes no checker.
    return null;
  }

  /**
   * Options that can be chosen in a pop-up predicate.
   */
  public enum Choice {
    /** 'Yes' selected. */
    YES,
    /** 'No' selected. */
    NO,
    /** Pop-up predicate ignored because already in progress. */
    POP_UP_IGNORED,
  }
}
