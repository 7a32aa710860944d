/*
 * Shows an AppIndicator tray icon by calling GTK and libappindicator through the Java
 * foreign-function API. The first update that carries an image builds the indicator on the
 * caller's thread, which also initialises GTK, and then starts a dedicated thread that runs the
 * GTK main loop. Later updates, the cleanup at close time and the final quit are all queued onto
 * that loop as one-shot g_idle_add callbacks. A single lock guards the indicator reference and the
 * active flag, so update and close never interleave. Icon images are copied into a per-instance
 * temporary directory, which is handed to the indicator as its icon search path.
 */
package io.zalnetia.tray.client.icon.system;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.ZalnetiaFuseBase;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.util.WindowsFileSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.lanrivia.appindicator.GCallback;
import org.lanrivia.appindicator.NativeLibUtilities;
import org.lanrivia.appindicator.app_indicator_h;

public class AppIndicatorTrayIcon implements ISystemTrayIcon {
  /**
   * Picked from the dev-mode flags and passed to the native indicator as its id.
   */
  private static final String appId;
  static {
    if (ZalnetiaEnv.DEV_MODE.asBool()) {
      appId = ZalnetiaEnv.DEV_EXTRA_MODE.asBool() ? "io.quillbox.QuillboxDevExtra" : "io.quillbox.QuillboxDev";
    } else {
      appId = "io.quillbox.Quillbox";
    }
    // Throwing here makes class initialisation fail, so no instance can exist unless the native
    // library is loaded.
    if (!NativeLibUtilities.isLoadedNativeLib()) {
      throw new RuntimeException("Unsupported AppIndicator tray icon");
    }
  }

  /**
   * Guards indicator and active together, so a close cannot run in the middle of a create or
   * update.
   */
  private final Object lock = new Object();

  private final IconCache iconCache = new IconCache();

  /**
   * Started only once, right after the first indicator has been created.
   */
  private final GtkThread gtkThread = new GtkThread();

  /**
   * The underlying AppIndicator, or null if none has been created yet.
   */
  private MemorySegment indicator = null;

  /**
   * Whether this icon is still active.
   */
  private volatile boolean active = true;

  @Override
  public void update(TrayIconSpec icon) {
    Objects.requireNonNull(icon);

    synchronized (lock) {
      if (!this.active)
        return;

      // If the first spec has no image, createIndicator returns null and the thread is not
      // started. The next update then tries to create the indicator again.
      if (this.indicator == null) {
        this.indicator = createIndicator(icon, this.iconCache);
        if (this.indicator != null)
          this.gtkThread.start();
        return;
      }

      // Returns before the change is applied, because the work is queued for the GTK thread.
      updateIndicator(this.indicator, icon, this.iconCache);
    }
  }

  @Override
  public boolean isActive() {
    return this.active;
  }

  @Override
  public void close() {
    synchronized (lock) {
      if (!this.active)
        return;
      if (this.indicator != null) {
        // Deletion is queued on the GTK thread behind any pending updates, which copy icons into
        // this directory while they run, so the files are not removed under them.
        scheduleUpdate(this.indicator, i -> this.iconCache.delete());
      } else {
        this.iconCache.delete();
      }
      // This quit request is queued after the deletion callback, so the deletion runs before
      // gtk_main returns.
      this.gtkThread.quit();
      this.indicator = null;
      this.active = false;
    }
  }

  private static MemorySegment createIndicator(TrayIconSpec icon, IconCache iconCache) {
    if (icon.image() == null)
      return null;
    try (Arena arena = Arena.ofConfined()) {
      // Passes a pointer to argc = 0 and a NULL argv, so GTK is initialised without command-line
      // arguments.
      app_indicator_h.gtk_init(arena.allocateFrom(ValueLayout.JAVA_INT, 0), MemorySegment.NULL);

      String iconName = iconCache.resolveIcon(icon.image());

      // Memory from this confined arena is freed when the try block ends.
      MemorySegment indicator = app_indicator_h.app_indicator_new_with_path(arena.allocateFrom(appId),
          arena.allocateFrom(iconName), app_indicator_h.APP_INDICATOR_CATEGORY_APPLICATION_STATUS(),
          arena.allocateFrom(iconCache.getDirectory().toString()));
      // A null menu becomes an empty list, which setMenu turns into a single blank item.
      var menuElements = Optional.ofNullable(icon.menu()).orElse(List.of());
      setMenu(indicator, menuElements, arena);
      app_indicator_h.app_indicator_set_status(indicator, app_indicator_h.APP_INDICATOR_STATUS_ACTIVE());
      // GTK's start here and app_indicator_new_with_path leave SIGPIPE ignored in place of the JVM's
      // handler; an indicator made while mounted would leave it so for the unmount.
      ZalnetiaFuseBase.keepJvmSigpipeHandler();
      return indicator;
    }
  }

  /**
   * Each null part of the spec leaves that part of the indicator unchanged. The icon file is
   * resolved, and copied if needed, on the GTK thread.
   */
  private static void updateIndicator(MemorySegment existingIndicator, TrayIconSpec icon, IconCache iconCache) {
    scheduleUpdate(existingIndicator, indicator -> {
      try (Arena arena = Arena.ofConfined()) {
        if (icon.image() != null) {
          String iconName = iconCache.resolveIcon(icon.image());
          app_indicator_h.app_indicator_set_icon(indicator, arena.allocateFrom(iconName));
        }
        if (icon.menu() != null) {
          setMenu(indicator, icon.menu(), arena);
        }
        app_indicator_h.app_indicator_set_status(indicator, app_indicator_h.APP_INDICATOR_STATUS_ACTIVE());
      }
    });
  }

  /**
   * Builds a fresh GtkMenu on every call and installs it with app_indicator_set_menu. An empty
   * list yields one unlabelled item instead of an empty menu.
   */
  private static void setMenu(MemorySegment indicator, List<MenuElement> menuElements, Arena arena) {
    var menu = app_indicator_h.gtk_menu_new();
    if (menuElements.isEmpty()) {
      final var item = app_indicator_h.gtk_menu_item_new();
      app_indicator_h.gtk_menu_shell_append(menu, item);
    } else {
      for (MenuElement element : menuElements) {
        switch (element.type()) {
          case REGULAR -> {
            final var item = app_indicator_h.gtk_menu_item_new();
            app_indicator_h.gtk_menu_item_set_label(item, arena.allocateFrom(element.label()));
            // Connecting with the menu as the object ties the handler to the menu's lifetime,
            // because GLib disconnects it when that object is destroyed.
            app_indicator_h.g_signal_connect_object(item, arena.allocateFrom("activate"),
                toGCallback(element.listener()), menu, 0);
            app_indicator_h.gtk_menu_shell_append(menu, item);
          }
          case DISABLED -> {
            final var item = app_indicator_h.gtk_menu_item_new();
            app_indicator_h.gtk_menu_item_set_label(item, arena.allocateFrom(element.label()));
            setSensitive(item, false);
            app_indicator_h.gtk_menu_shell_append(menu, item);
          }
          case SEPARATOR -> {
            // A separator is a GTK separator menu item.
            final var item = newSeparatorMenuItem();
            app_indicator_h.gtk_menu_shell_append(menu, item);
          }
        }
      }
    }

    // Makes the menu and all its items visible before the menu is handed to the indicator.
    app_indicator_h.gtk_widget_show_all(menu);
    app_indicator_h.app_indicator_set_menu(indicator, menu);
  }

  private static MemorySegment toGCallback(ActionListener clickListener) {
    // The stub lives in the global arena and is never freed. The listener runs on the GTK thread,
    // not the AWT event thread, and receives a fresh Object as its source and a null command.
    return GCallback.allocate(() -> {
      clickListener.actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, null));
      return;
    }, Arena.global());
  }

  private static void scheduleUpdate(MemorySegment indicator, Consumer<MemorySegment> updateFunction) {
    // returning false removes the idle source after a single run
    final GtkBoolCallback wrapperAction = i -> {
      updateFunction.accept(i);
      return false;
    };

    // The indicator is passed as g_idle_add's data pointer, so the callback receives it as its
    // argument.
    addIdleCallback(GtkBoolCallback.toUpcall(wrapperAction, Arena.global()), indicator);
  }

  /**
   * run blocks inside gtk_main until quitGtkMain runs as an idle callback on this same thread.
   */
  private static final class GtkThread extends Thread {
    @Override
    public void run() {
      setName("Quillbox-GTK");
      app_indicator_h.gtk_main(); // block everything on this thread
    }

    void quit() {
      addIdleCallback(GtkBoolCallback.toUpcall(data -> {
        quitGtkMain();
        return false;
      }, Arena.global()), MemorySegment.NULL);
    }
  }

  private static final class IconCache {
    private final Path __directory; // temp directory to house icons
    /**
     * Keys are file names with leading separators removed. For example, "/tray.png" maps to
     * "tray", the name the indicator looks up in the directory.
     */
    private final ConcurrentMap<String, String> __iconNames; // map from canonical name -> appindicator icon name

    IconCache() {
      this(createTempDir());
    }

    /**
     * @param directory NOTE: it is your responsibility to delete this temp directory
     */
    IconCache(Path directory) {
      this.__directory = Objects.requireNonNull(directory);
      this.__iconNames = new ConcurrentHashMap<>();
    }

    Path getDirectory() {
      return this.__directory;
    }

    /**
     * Deletes only top-level files. Any failure, such as a non-empty subdirectory, is swallowed,
     * and the leftovers stay on disk.
     */
    void delete() {
      try (DirectoryStream<Path> files = Files.newDirectoryStream(this.__directory)) {
        for (Path file : files) {
          Files.deleteIfExists(file);
        }
        Files.deleteIfExists(this.__directory);
      } catch (IOException | DirectoryIteratorException e) {
        // Leftover files stay in the temp directory.
      }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Icon URLs are classpath resources bundled with the app")
    String resolveIcon(TrayIconImage iconData) {
      String filename = stripLeadingSeparators(iconData.name());
      // The check and the put are not atomic, so two concurrent calls may both copy the file.
      // REPLACE_EXISTING lets the second copy overwrite the first. A cached name is returned
      // without reading the URL again.
      String iconName = this.__iconNames.get(filename);
      if (iconName == null) {
        iconName = stripExtension(filename);
        try (InputStream iconInput = iconData.url().openStream()) {
          Files.copy(iconInput, this.__directory.resolve(filename), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        this.__iconNames.put(filename, iconName);
      }
      return iconName;
    }

    private static String stripLeadingSeparators(String pathname) {
      String sep = FileSystems.getDefault().getSeparator();
      // The isEmpty check prevents an endless loop if the separator were empty. With "/",
      // "//a.png" becomes "a.png".
      while (pathname.startsWith(sep) && !sep.isEmpty()) {
        pathname = pathname.substring(sep.length());
      }
      if (pathname.isEmpty()) {
        throw new IllegalArgumentException("Icon name cannot be an empty path/filename");
      }
      return pathname;
    }

    private static String stripExtension(String filename) {
      // Only the last extension is removed: "tray.dark.png" becomes "tray.dark", "tray" stays
      // unchanged, and ".png" becomes empty and is rejected.
      int idx = filename.lastIndexOf('.');
      if (idx >= 0) {
        filename = filename.substring(0, idx);
      }
      if (filename.isEmpty()) {
        throw new IllegalArgumentException("Icon name must have a non-empty filename before extension");
      }
      return filename;
    }

    private static Path createTempDir() {
      try {
        return Files.createTempDirectory("quillbox-icon-dir");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  @FunctionalInterface
  public static interface GtkBoolCallback {
    boolean apply(MemorySegment data);

    /**
     * The upcall stub lives as long as the given arena. Callers here pass the global arena, so
     * each stub stays allocated for the life of the process.
     */
    static MemorySegment toUpcall(GtkBoolCallback callback, Arena arena) {
      return WindowsFileSystem.NativeBinding.upcallStub(GtkBoolCallback.class, "apply", callback,
          FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, WindowsFileSystem.NativeBinding.addressLayout), arena);
    }
  }

  private static void setSensitive(MemorySegment widget, boolean sensitive) {
    // void gtk_widget_set_sensitive (GtkWidget *widget, gboolean
    // sensitive);
    try {
      // The descriptor is supplied lazily. Any failure in the lookup or the call is wrapped in a
      // RuntimeException.
      final MethodHandle down = WindowsFileSystem.NativeBinding.downcallHandle("gtk_widget_set_sensitive",
          () -> FunctionDescriptor.ofVoid(WindowsFileSystem.NativeBinding.addressLayout, ValueLayout.JAVA_BOOLEAN));
      down.invokeExact(widget, sensitive);
    } catch (Throwable e) {
      throw new RuntimeException("error while calling 'gtk_widget_set_sensitive'", e);
    }
  }

  private static MemorySegment newSeparatorMenuItem() {
    // GtkWidget *gtk_separator_menu_item_new (void);
    try {
      final MethodHandle down = WindowsFileSystem.NativeBinding.downcallHandle("gtk_separator_menu_item_new",
          () -> FunctionDescriptor.of(WindowsFileSystem.NativeBinding.addressLayout));
      // Returns the new GtkWidget pointer, which setMenu appends to the menu shell.
      return (MemorySegment) down.invokeExact();
    } catch (Throwable e) {
      throw new RuntimeException("error while calling 'gtk_separator_menu_item_new'", e);
    }
  }

  private static void quitGtkMain() {
    // void gtk_main_quit (void);
    try {
      final MethodHandle down = WindowsFileSystem.NativeBinding.downcallHandle("gtk_main_quit",
          () -> FunctionDescriptor.ofVoid());
      // Must run on the thread inside gtk_main, which is why it is only called from an idle
      // callback.
      down.invokeExact();
    } catch (Throwable e) {
      throw new RuntimeException("error while calling 'gtk_main_quit'", e);
    }
  }

  private static int addIdleCallback(MemorySegment callback, MemorySegment data) {
    // int g_idle_add (GSourceFunc function, gpointer data);
    try {
      final MethodHandle down = WindowsFileSystem.NativeBinding.downcallHandle("g_idle_add",
          () -> FunctionDescriptor.of(ValueLayout.JAVA_INT, WindowsFileSystem.NativeBinding.addressLayout,
              WindowsFileSystem.NativeBinding.addressLayout));
      // Returns the GLib source id. The callback later runs on the thread that runs the default
      // main loop, here GtkThread.
      return (int) down.invokeExact(callback, data);
    } catch (Throwable e) {
      throw new RuntimeException("error while calling 'g_idle_add'", e);
    }
  }
}
