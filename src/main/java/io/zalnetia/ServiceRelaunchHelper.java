/*
 * Tells whether the heap size or worker count in the settings has changed since it was first
 * captured, checks for a relaunch script in the install root, and starts a relaunch for the
 * current platform. On Windows it fires the sync hook and then runs a batch script elevated on a
 * daemon thread. On macOS it runs a shell script directly. On Linux it goes through the sync hook
 * when a tray client is connected and otherwise runs the script itself.
 */
package io.zalnetia;

import java.io.IOException;
import java.nio.file.Path;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.ProcessRunner;
import jnr.posix.util.Platform;

public class ServiceRelaunchHelper {
  private final ZalnetiaSettings source;
  /**
   * Zero means not yet captured, so each snapshot is taken once and later captures do nothing. If
   * a setting is itself 0, it stays uncaptured.
   */
  private long memorySnapshot = 0;
  private int countSnapshot = 0;

  public ServiceRelaunchHelper(ZalnetiaSettings zalnetiaSettings) {
    this.source = zalnetiaSettings;
  }

  public void captureMemorySnapshot() {
    if (memorySnapshot == 0) {
      memorySnapshot = source.getJvmHeapSize();
    }
  }

  public void captureCountSnapshot() {
    if (countSnapshot == 0) {
      countSnapshot = source.getWorkers();
    }
  }

  /**
   * Returns false until a snapshot is taken. For example, capturing 4 workers and then changing
   * the setting to 6 returns true.
   */
  public boolean hasChanged() {
    return (memorySnapshot != 0 && memorySnapshot != source.getJvmHeapSize()) ||
            (countSnapshot != 0 && countSnapshot != source.getWorkers());
  }

  public static boolean isRelaunchPending() {
    // Any other platform, macOS included, reports no pending relaunch.
    if (Platform.IS_WINDOWS) {
      return AppPaths.getInstallRoot().resolve("relaunchService.bat").toFile().exists();
    } else if (Platform.IS_LINUX) {
      return AppPaths.getInstallRoot().resolve("relaunchZalnetia.sh").toFile().exists();
    } else {
      return false;
    }
  }

  public static void relaunch() throws IOException, InterruptedException {
    if (Platform.IS_WINDOWS) {
      ClientEventHooks.getInstance().onSyncRequired();
      Runnable relaunch = () -> {
        Loggers.systemLogger.info("Restarting Zalnetia service and tray icon ...");
        Path relaunchScript = AppPaths.getInstallRoot().resolve("relaunchService.bat");
        // The path is wrapped in escaped quotes so that a path with spaces stays a single argument
        // inside the cmd /c string.
        String command = String.format("\\\"%s\\\"", relaunchScript);
        try {
          ProcessRunner.run(new String[]{"powershell.exe", "Start-Process",
                  "cmd.exe -Verb Runas -Wait -ArgumentList '/c','" + command + "'"});
        } catch (IOException | InterruptedException e) {
          Loggers.systemLogger.error("Cannot restart Zalnetia service", e);
        }
      };
      Thread relaunchThread = new Thread(relaunch, "RestartZalnetia");
      // relaunch returns at once, and as a daemon this thread does not hold the JVM open when it
      // exits.
      relaunchThread.setDaemon(true);
      relaunchThread.start();
    } else if (Platform.IS_MAC) {
      Path relaunchScript = AppPaths.getInstallRoot().resolve("relaunchZalnetiaApp.sh");
      ProcessRunner.run(new String[]{"sh", relaunchScript.toString()});
    } else if (Platform.IS_LINUX) {
      // A connected tray (desktop mode) runs the script through the sync hook. With none (service
      // mode) the agent runs it here, so that it is still the script's parent.
      if (ZalnetiaApp.hasTrayClient()) {
        ClientEventHooks.getInstance().onSyncRequired();
      } else {
        ProcessRunner.run(new String[]{"sh", AppPaths.getInstallRoot().resolve("relaunchZalnetia.sh").toString()});
      }
    }
  }
}
