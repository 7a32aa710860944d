package io.zalnetia.tray.client.notification;

import java.awt.Font;
import java.awt.Image;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.IntPredicate;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * A service that displays pop-up messages and predicates, while ensuring that the same pop-up
 * doesn't repeat on top of itself. The service is a singleton that is lazily initialised.
 */
public final class PopUpService {
  /**
   * Guarded only by the synchronized getInstance.
   */
  private static PopUpService instance = null;

  /**
   * Returns the singleton instance.
   *
   * @return The singleton instance.
   */
  public static synchronized PopUpService getInstance() {
    if (instance == null) {
      try {
        // The look and feel is set once, before the first dialog. If the platform class cannot
        // load, the fallback is tried. A failure there propagates and leaves instance null, so the
        // next call retries.
        LaF.getDefault().setLookAndFeel();
      } catch (final UnsupportedOperationException e) {
        LaF.getFallback().setLookAndFeel();
      }

      instance = new PopUpService();
    }

    return instance;
  }

  /**
   * Keys are enum constants, so concurrent calls with different arguments still count as
   * duplicates. Only the presence of a key matters.
   */
  private final ConcurrentMap<PopUpStyle, Boolean> inProgress = new ConcurrentHashMap<>();

  private PopUpService() {}

  /**
   * Show the contained message to the user. Repeated messages are ignored until shown.
   *
   * @param message The message to show.
   * @param args Optional message format arguments.
   * @return The option picked by the user, or {@code POP_UP_IGNORED} if already in progress.
   */
  public PopUpMessage.Choice showMessage(final PopUpMessage message, final Object... args) {
    // putIfAbsent is atomic, so only one caller per constant shows the dialog. The others return
    // POP_UP_IGNORED at once instead of waiting.
    if (this.inProgress.putIfAbsent(message, true) == null) {
      try {
        showMessageDialog(
            message.getLargeLogo().getImage(),
            message.getSmallLogo().getImage(),
            message.getAppTitle(),
            message.getMessageType(),
            message.getMessageIcon().getIcon(),
            message.getMessage(args),
            deriveFont(message.getMessageFont(), message.getMessageFontSize()),
            deriveFont(message.getButtonFont(), message.getButtonFontSize()));
        // The result is CLOSED however the dialog was dismissed.
        return PopUpMessage.Choice.CLOSED;
      } finally {
        // The key is removed in finally so that an exception from the dialog cannot block this
        // pop-up for good.
        this.inProgress.remove(message);
      }
    }
    return PopUpMessage.Choice.POP_UP_IGNORED;
  }

  /**
   * Show the contained predicate to the user. Repeated predicates are ignored until answered.
   *
   * @param predicate The predicate to show.
   * @param args Optional message format arguments.
   * @return The option picked by the user, or {@code POP_UP_IGNORED} if already in progress.
   */
  public PopUpPredicate.Choice showQuestion(
      final PopUpPredicate predicate, final Object... args) {
    if (this.inProgress.putIfAbsent(predicate, true) == null) {
      try {
        final int choice =
            showOptionDialog(
                predicate.getLargeLogo().getImage(),
                predicate.getSmallLogo().getImage(),
                predicate.getAppTitle(),
                predicate.getMessageType(),
                predicate.getMessageIcon().getIcon(),
                predicate.getMessage(args),
                JOptionPane.YES_NO_OPTION,
                new Object[] {predicate.getYesOption(), predicate.getNoOption()},
                predicate.getInitialOption(),
                optionConfirmationCheck(predicate),
                deriveFont(predicate.getMessageFont(), predicate.getMessageFontSize()),
                deriveFont(predicate.getButtonFont(), predicate.getButtonFontSize()));
        // Closing the window, or any result other than YES_OPTION, counts as NO.
        return (choice == JOptionPane.YES_OPTION)
            ? PopUpPredicate.Choice.YES
            : PopUpPredicate.Choice.NO;
      } finally {
        this.inProgress.remove(predicate);
      }
    }
    return PopUpPredicate.Choice.POP_UP_IGNORED;
  }

  /**
   * Creates an optional reconfirmation check of the given predicate pop-up.
   *
   * @param predicate The predicate pop-up to create the optional reconfirmation check for.
   * @return The reconfirmation check, or {@code null} when none is needed.
   */
  private IntPredicate optionConfirmationCheck(final PopUpPredicate predicate) {
    // A yes choice passes at once. Any other choice opens the confirmation pop-up, and only YES
    // there accepts it. The nested showQuestion uses a different constant, so the in-progress
    // guard does not block it.
    return (predicate.getOptionConfirmationPopUp() != null)
        ? (o -> {
          if (o == JOptionPane.YES_OPTION) {
            return true;
          }
          return (showQuestion(predicate.getOptionConfirmationPopUp())
              == PopUpPredicate.Choice.YES);
        })
        : null;
  }

  /**
   * Derives a font of the given size from the given font file.
   *
   * @param file Base font file.
   * @param size Derived font size.
   * @return The derived font.
   */
  private static Font deriveFont(final FontFile file, final int size) {
    // The float cast selects the size overload; the int overload of Font.deriveFont sets the style
    // instead.
    return file.getFont().deriveFont((float) size);
  }

  /**
   * Calls a similar `JOptionPane#showMessageDialog()` procedure of the Swing framework with the
   * application branding.
   *
   * @param largeLogo Icon image of the owner frame.
   * @param smallLogo Icon image of the dialog.
   * @param title Title of the pop-up window.
   * @param messageType Kind of styling for the window.
   * @param icon Icon shown on the pop-up window.
   * @param message Message to display.
   * @param messageFont Font of the message body.
   * @param buttonFont Font of all the pop-up window buttons.
   */
  private static void showMessageDialog(
      final Image largeLogo,
      final Image smallLogo,
      final String title,
      final int messageType,
      final Icon icon,
      final Object message,
      final Font messageFont,
      final Font buttonFont) {
    showOptionDialog(
        largeLogo,
        smallLogo,
        title,
        messageType,
        icon,
        message,
        JOptionPane.DEFAULT_OPTION, // optionType
        null, // options
        null, // initialValue
        null, // checker
        messageFont,
        buttonFont);
  }

  /**
   * Calls a similar `JOptionPane#showOptionDialog()` procedure of the Swing framework with the
   * application branding.
   *
   * @param largeLogo Icon image of the owner frame.
   * @param smallLogo Icon image of the dialog.
   * @param title Title of the pop-up window.
   * @param messageType Kind of styling for the window.
   * @param icon Icon shown on the pop-up window.
   * @param message Message to display.
   * @param optionType An int designating the options available on the dialog.
   * @param options Optional array of values designating the choices for the user to make.
   * @param initialValue Optional default choice for the user to make.
   * @param checker Optional check of the chosen option; the dialog is shown again until it passes.
   * @param messageFont Font of the message body.
   * @param buttonFont Font of all the pop-up window buttons.
   * @return An option description, from 0 to {@code options - 1}; anything else means user closed
   *     the panel.
   */
  private static int showOptionDialog(
      final Image largeLogo,
      final Image smallLogo,
      final String title,
      final int messageType,
      final Icon icon,
      final Object message,
      final int optionType,
      final Object[] options,
      final Object initialValue,
      final IntPredicate checker,
      final Font messageFont,
      final Font buttonFont) {
    // UIManager defaults are global. They must be set before the pane is built so its labels and
    // buttons pick these fonts, and they remain set for later dialogs.
    UIManager.put("OptionPane.messageFont", messageFont);
    UIManager.put("OptionPane.buttonFont", buttonFont);

    // The undecorated frame exists only to own the dialog and carry the large logo. It is disposed
    // in finally even if the dialog fails.
    final JFrame frame = new JFrame(title);
    try {
      frame.setUndecorated(true);
      frame.setVisible(true);
      // Null centres the frame on screen, and the dialog is placed relative to it.
      frame.setLocationRelativeTo(null);
      frame.setIconImage(largeLogo);

      final JOptionPane pane =
          new JOptionPane(message, messageType, optionType, icon, options, initialValue);
      pane.setComponentOrientation(frame.getComponentOrientation());

      final JDialog dialog = pane.createDialog(frame, title);
      try {
        dialog.setIconImage(smallLogo);

        // Moves focus to the initial value's button, so it is the default for keyboard input.
        pane.selectInitialValue();

        int option = -1;
        // The dialog from createDialog is modal, so setVisible(true) blocks until it closes. The
        // loop repeats until the checker accepts the choice; without a checker the first result is
        // returned.
        for (; ; ) {
          dialog.setVisible(true);
          option = getSelectedOption(pane, options);
          if (checker == null || checker.test(option)) {
            break;
          }
          dialog.setVisible(false);
        }

        return option;
      } finally {
        dialog.dispose();
      }
    } finally {
      frame.dispose();
    }
  }

  /**
   * Fetches the selected option from the given {@link JOptionPane}.
   *
   * @param pane Input pane to read from.
   * @param options Input array of options.
   * @return The selected option, or {@code -1} when invalid.
   */
  private static int getSelectedOption(final JOptionPane pane, final Object[] options) {
    // Closing the window without pressing a button leaves the value null, which maps to -1.
    final Object value = pane.getValue();
    if (value == null) {
      return -1;
    }

    // Without custom options the pane stores the button's constant as an Integer. For example, OK
    // under DEFAULT_OPTION gives 0.
    if (options == null) {
      if (value instanceof Integer) {
        return (Integer) value;
      }
      return -1;
    }

    // With custom options the pane stores the chosen option object itself. Its index matches
    // YES_OPTION (0) and NO_OPTION (1) because the yes option is placed first.
    for (int i = 0; i < options.length; ++i) {
      if (options[i].equals(value)) {
        return i;
      }
    }
    return -1;
  }
}
