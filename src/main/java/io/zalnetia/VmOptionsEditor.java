/*
 * Reads the running JVM's heap limit, and edits the config files as UTF-8 text: it rewrites the
 * -Xmx option or strips the listed java-options lines. The updater config is always the target,
 * and on Windows the service config is as well. On Windows the new text goes to temp files that an
 * elevated cmd copies over the originals through PowerShell, and the temp files are deleted
 * afterward. On other systems the updater config is overwritten directly. A null config path gives
 * an IOException, and so does a file without an -Xmx option when setting memory.
 */
package io.zalnetia;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.ProcessRunner;
import jnr.posix.util.Platform;

public class VmOptionsEditor {

  /**
   * Matches an -Xmx with a megabyte or gigabyte unit in either letter case, such as "-Xmx2G" or
   * "-xmx512m". Only the first match in each file is replaced.
   */
  private static final Pattern MAX_MEMORY_PATTERN = Pattern.compile("-Xmx(\\d+)(M|G)", Pattern.CASE_INSENSITIVE);
  /**
   * Matches a whole line that starts with java-options=-D, followed by one of the quoted property
   * names, "=", the rest of the line and its line break. replaceAll therefore removes the line
   * entirely, including a last line that has no break.
   */
  private static final Pattern JAVA_OPTIONS_PATTERN = Pattern.compile(
          "^java-options=-D" + JavaOptions.PROPERTY_NAMES.stream().map(Pattern::quote).collect(Collectors.joining("|", "(", ")")) + "=.*(\\R|$)",
          Pattern.MULTILINE);

  private static final String BAD_FORMAT = "Bad configuration file format";
  public static final String CONFIG_NOT_FOUND = "Configuration file not found";
  private static final String READ_ERROR = "Cannot read configuration file";
  private static final String WRITE_ERROR = "Cannot write configuration file";
  private static final String TMP_FILE_ERROR = "Cannot create tmp file";

  private static final Path CONFIG_PATH = AppPaths.getUpdaterConfig();
  private static final Path WINDOWS_CONFIG_PATH = AppPaths.getServiceConfig();
  private static final Charset CHARSET = StandardCharsets.UTF_8;

  /**
   * Reports the heap limit of the current JVM, not the value stored in the config files.
   */
  public static long getMaxMemory() {
    return Runtime.getRuntime().maxMemory();
  }

  public static void setMaxMemory(long maxMemory) throws IOException {
    // Integer division rounds down. With the 1,048,576-byte divisor, 3,000,000,000 bytes gives
    // 2861. The option is always written back in M, so 4 GiB turns "-Xmx4G" into "-Xmx4096M".
    long memoryMb = maxMemory / (ByteSizes.powerOf1024(2));
    if (CONFIG_PATH == null) {
      Loggers.systemLogger.error(CONFIG_NOT_FOUND);
      throw new IOException(CONFIG_NOT_FOUND);
    }
    if (Platform.IS_WINDOWS) {
      if (WINDOWS_CONFIG_PATH == null) {
        Loggers.systemLogger.error(CONFIG_NOT_FOUND);
        throw new IOException(CONFIG_NOT_FOUND);
      }
      // read config files
      String configString = readConfigFile(CONFIG_PATH);
      Matcher configMatcher = MAX_MEMORY_PATTERN.matcher(configString);
      // Both files are read and matched before anything is written, so a bad format in either file
      // leaves both unchanged.
      if (!configMatcher.find()) {
        throw new IOException(BAD_FORMAT);
      }
      String newConfig = configMatcher.replaceFirst(String.format("-Xmx%dM", memoryMb));
      String windowsConfigString = readConfigFile(WINDOWS_CONFIG_PATH);
      Matcher windowsMatcher = MAX_MEMORY_PATTERN.matcher(windowsConfigString);
      if (!windowsMatcher.find()) {
        throw new IOException(BAD_FORMAT);
      }
      String newWindowsConfig = windowsMatcher.replaceFirst(String.format("-Xmx%dM", memoryMb));
      replaceConfigFiles(newConfig, newWindowsConfig, CONFIG_PATH, WINDOWS_CONFIG_PATH);
    } else {
      String configString = readConfigFile(CONFIG_PATH);
      Matcher matcher = MAX_MEMORY_PATTERN.matcher(configString);
      if (!matcher.find()) {
        throw new IOException(BAD_FORMAT);
      }
      String newConfig = matcher.replaceFirst(String.format("-Xmx%dM", memoryMb));
      // The file is overwritten in place, without elevation or a temp copy.
      Files.writeString(CONFIG_PATH, newConfig, CHARSET);
    }
  }

  private static String readConfigFile(Path configFile) throws IOException {
    try {
      return Files.readString(configFile, CHARSET);
    } catch (IOException e) {
      Loggers.systemLogger.error(READ_ERROR, e);
      // The new exception carries only the fixed message, because the cause is logged here and not
      // attached.
      throw new IOException(READ_ERROR);
    }
  }

  private static File writeTempFile(String newConfig) throws IOException {
    try {
      // A null suffix makes the file end in ".tmp", and it is created in the default temp
      // directory.
      File tempFile = File.createTempFile("zalnetia", null);
      Files.writeString(tempFile.toPath(), newConfig, CHARSET);
      return tempFile;
    } catch (IOException e) {
      Loggers.systemLogger.error(TMP_FILE_ERROR, e);
      // TMP_FILE_ERROR is logged while WRITE_ERROR is thrown, so callers see a write failure.
      throw new IOException(WRITE_ERROR);
    }
  }

  private static void replaceConfigFiles(String newConfig, String newWindowsConfig, Path configFile, Path windowsConfigFile)
          throws IOException {
    // write to temp files
    File tempFile = writeTempFile(newConfig);
    File windowsTempFile;
    try {
      windowsTempFile = writeTempFile(newWindowsConfig);
    } catch (IOException e) {
      // If the second temp file cannot be written, the first is deleted before the error is passed
      // on.
      tempFile.delete();
      throw e;
    }

    // replace old files
    String command = String.format("xcopy \\\"%s\\\" \\\"%s\\\" /Y & xcopy \\\"%s\\\" \\\"%s\\\" /Y", tempFile, configFile,
            windowsTempFile, windowsConfigFile);

    // run the copy escalated
    try {
      // -Verb Runas asks for elevation, and -Wait blocks until cmd exits, so the temp files still
      // exist while xcopy reads them. The two copies are joined with "&", so the second runs even
      // if the first fails.
      ProcessRunner.run(new String[]{"powershell.exe", "Start-Process",
              "cmd.exe -Verb Runas -Wait -ArgumentList '/c','" + command + "'"});
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the interrupt becomes an InterruptedIOException, so
      // callers further up can still see it.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException(WRITE_ERROR);
    } finally {
      // delete tmp files
      tempFile.delete();
      windowsTempFile.delete();
    }
  }

  static void removeJavaOptions() throws IOException {
    if (CONFIG_PATH == null) {
      Loggers.systemLogger.error(CONFIG_NOT_FOUND);
      throw new IOException(CONFIG_NOT_FOUND);
    }
    if (Platform.IS_WINDOWS) {
      if (WINDOWS_CONFIG_PATH == null) {
        Loggers.systemLogger.error(CONFIG_NOT_FOUND);
        throw new IOException(CONFIG_NOT_FOUND);
      }
      // read config file
      String windowsConfigString = readConfigFile(WINDOWS_CONFIG_PATH);
      Matcher windowsMatcher = JAVA_OPTIONS_PATTERN.matcher(windowsConfigString);
      // Unlike setMaxMemory, finding no match is not an error here. The unchanged text is still
      // copied back through the elevated step.
      String newWindowsConfig = windowsMatcher.replaceAll("");

      File tempFile = writeTempFile(newWindowsConfig);

      // replace old windows config file
      String command = String.format("xcopy \\\"%s\\\" \\\"%s\\\" /Y ", tempFile, WINDOWS_CONFIG_PATH);
      // run the copy escalated
      try {
        ProcessRunner.run(new String[]{"powershell.exe", "Start-Process",
                "cmd.exe -Verb Runas -Wait -ArgumentList '/c','" + command + "'"});
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException(WRITE_ERROR);
      } finally {
        // delete tmp file
        tempFile.delete();
      }
    } else {
      // read config file
      String configString = readConfigFile(CONFIG_PATH);
      Matcher matcher = JAVA_OPTIONS_PATTERN.matcher(configString);
      String newConfig = matcher.replaceAll("");
      Files.writeString(CONFIG_PATH, newConfig, CHARSET);
    }
  }
}
