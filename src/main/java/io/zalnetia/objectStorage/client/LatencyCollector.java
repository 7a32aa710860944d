/*
 * Runs as a background thread that drains CSV latency records from a blocking queue and appends
 * them to timestamped files in the latencies folder. The constructor prunes old files and then
 * reopens the newest file if it started less than three hours ago. After that, run takes each
 * record, calls rotate, and writes and flushes the line. rotate prunes and starts a new file every
 * three hours, so retention and the size cap are applied at start-up and at each rotation.
 * shutdown sets the stop flag, closes the writer and interrupts the blocking take.
 */
package io.zalnetia.objectStorage.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.Location;
import io.zalnetia.NamedLocations;

import io.zalnetia.common.util.structs.ZalnetiaPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN", "PATH_TRAVERSAL_OUT"}, justification="Latency CSV and zip files in the app's data folder, named from a fixed prefix and a timestamp")
public class LatencyCollector extends Thread {

  // CSV file naming + retention ------------------------------------------------------------------

  private static final String FILE_PREFIX = "latencies";
  private static final String CSV_HEADER = "provider,storage_class,location,operation,file_id,date,bytes,latency(ms),result,reason";
  // Files whose name timestamp is more than 30 days behind the current UTC time are deleted on the
  // next prune.
  private static final Duration RETENTION = Duration.ofDays(30);
  // 3 * 60 * 60 * 1000 = 10,800,000 ms, so a new file starts every three hours.
  private static final int ROTATE_INTERVAL_MS = 3 * 60 * 60 * 1000;
  private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  // Zero-padded fields mean that, with the fixed prefix, sorting file names as strings also sorts
  // them by time; names take the form prefix_<timestamp>.csv in UTC.
  private static final DateTimeFormatter FILE_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

  private final BlockingQueue<String> records;
  private final Path dataDir;
  private final String filePathPrefix;
  // Null until a file is opened, and again if openWriter fails; run drops records while it is
  // null, and rotate reopens on the next record.
  private PrintWriter writer;
  // Epoch millis at which the current file started; -1 forces rotate to open a new file.
  private long lastRotationMillis;
  // Size cap for the whole folder, read at construction; setMaxDirBytes changes it for the next
  // prune.
  private long maxDirBytes;
  // Volatile because shutdown sets it on another thread while the run loop reads it.
  private volatile boolean stopped;

  public LatencyCollector(final BlockingQueue<String> records) {
    setName("LatenciesCollectorThread");
    this.records = records;
    this.dataDir = AppDirs.getLatenciesDir();
    AppDirs.ensureDirectory(dataDir);
    this.filePathPrefix = dataDir.resolve(FILE_PREFIX).toString();
    this.maxDirBytes = FileSystemCore.instance.getMaxDirBytes();
    this.writer = null;
    this.lastRotationMillis = -1;
    this.stopped = false;
    // Pruning runs before opening, so an expired or oversized folder is trimmed before the latest
    // file is chosen.
    pruneFiles();
    openLatestFile();
  }

  @Override
  public void run() {
    String line = "";
    while (!stopped) {
      try {
        // Blocks until a record arrives; the interrupt from shutdown lands in the catch below and
        // the loop rechecks stopped.
        line = records.take();
        // Rotation is checked only when a record arrives, so an idle collector keeps its file open
        // past the interval until the next record.
        rotate();
      } catch (InterruptedException ie) {
        // continue to next iteration.
        continue;
      }
      if (writer != null) {
        writer.write(line + "\n");
        writer.flush();
      }
    }
  }

  // Open the latest non-expired log file, or rotate to create one.
  private void openLatestFile() {
    try {
      Files.deleteIfExists(dataDir.resolve(".DS_Store"));
      if (Files.exists(dataDir)) {
        try (var s = Files.list(dataDir)) {
          // Picks the entry whose name holds the latest timestamp, converted to epoch millis as
          // UTC. A name with an underscore whose second part does not parse as the timestamp
          // throws, and the catch below then starts a new file.
          final var fileName = s.map(Path::toFile)
                  .filter(file -> file.getName().split("_").length > 1)
                  .map(file -> new ZalnetiaPair<>(file,
                          file.getName().replaceAll(".csv", "").split("_")[1]))
                  .map(info -> new ZalnetiaPair<>(info.getK(),
                          LocalDateTime.parse(info.getV(), FILE_TIMESTAMP_FORMAT).toEpochSecond(ZoneOffset.UTC) * 1000))
                  .max(Comparator.comparing(ZalnetiaPair::getV))
                  .orElse(null);
          // The file is reused only if it started less than 10,800,000 ms ago: a file stamped two
          // hours back is appended to, and one stamped four hours back triggers rotate.
          if (fileName != null && (System.currentTimeMillis() - fileName.getV() < ROTATE_INTERVAL_MS)) {
            openWriter(fileName.getK().toPath());
            // Keeps the file's own start time, so the reopened file still rotates three hours
            // after it was created rather than three hours after restart.
            this.lastRotationMillis = fileName.getV();
          } else {
            rotate();
          }
        }
      }
    } catch (final Exception e) {
      // The folder could not be listed or a file name could not be parsed: start a new file.
      rotate();
    }
  }

  // Returns null for anything not shaped prefix_timestamp.csv, so zips and other files are skipped
  // by the age-and-zip pass of pruneFiles.
  private LocalDateTime parseFileTime(File file) {
    if (!file.getName().endsWith(".csv")) {
      return null;
    }
    final int dot = file.getName().lastIndexOf('.');
    final var fileTime = file.getName().substring(0, dot).split("_");
    // An extra underscore in the name gives more than two parts, and the file is ignored.
    if (fileTime.length != 2) {
      return null;
    }
    try {
      return LocalDateTime.parse(fileTime[1], FILE_TIMESTAMP_FORMAT);
    } catch (final DateTimeParseException e) {
      return null;
    }
  }

  // Delete files older than the retention window, zip the others while the folder is too big,
  // and then delete files until we are below the max size
  private void pruneFiles() {
    final File[] files = dataDir.toFile().listFiles();
    if (files == null) {
      return;
    }
    // Counts every entry in the folder, including zips and unparsed files, so the cap covers the
    // whole folder.
    long totalSize = totalSize(files);
    // Oldest first, because of the timestamp format, so older files are deleted or zipped before
    // newer ones.
    Arrays.sort(files, Comparator.comparing(File::getName));
    for (File file : files) {
      LocalDateTime fileDate = parseFileTime(file);
      if (fileDate == null) {
        continue;
      }
      if (Duration.between(fileDate, LocalDateTime.now(ZoneOffset.UTC)).compareTo(RETENTION) > 0) {
        long deletedSize = file.length();
        Loggers.systemLogger.info("Deleting latency file '{}'", file);
        if (!file.delete()) {
          Loggers.systemLogger.error("Cannot delete file '{}'", file);
        } else {
          totalSize -= deletedSize;
        }
      } else if (totalSize > maxDirBytes) {
        Loggers.systemLogger.info("Zipping latency file '{}'", file);
        long fileSize = file.length();
        long zipSize = zipFile(file);
        if (zipSize == -1) {
          Loggers.systemLogger.error("Cannot zip '{}'", file);
        } else if (!file.delete()) {
          Loggers.systemLogger.error("Cannot delete file '{}'", file);
          // remove the zip file created
          deleteZipFor(file);
        } else {
          totalSize = totalSize - fileSize + zipSize;
        }
      }
    }
    // Second pass, used when zipping was not enough: entries of any kind are deleted, oldest name
    // first, until the total drops below the cap.
    if (totalSize > maxDirBytes) {
      final File[] remainingFiles = dataDir.toFile().listFiles();
      if (remainingFiles == null) {
        return;
      }
      Arrays.sort(remainingFiles, Comparator.comparing(File::getName));
      for (final File file : remainingFiles) {
        if (totalSize < maxDirBytes) {
          return;
        }
        Loggers.systemLogger.info("Deleting latency file '{}'", file);
        final long deletedSize = file.length();
        if (!file.delete()) {
          Loggers.systemLogger.error("Cannot delete file '{}'", file);
        } else {
          totalSize -= deletedSize;
        }
      }
    }
  }

  // Derives the zip path by replacing everything after the last dot with .zip, the same way
  // zipFile names it.
  private void deleteZipFor(File file) {
    final String zipFileAbsolutePath =
            file.getAbsolutePath()
                    .substring(0, file.getAbsolutePath().lastIndexOf(".")) + ".zip";
    final File zipFile = new File(zipFileAbsolutePath);
    if (!zipFile.delete()) {
      Loggers.systemLogger.error("Cannot delete zipped file '{}'", zipFile);
    }
  }

  // Writes a single-entry zip next to the file and returns the zip's size in bytes, or -1 on an
  // I/O error.
  private long zipFile(File file) {
    final String zipFileAbsolutePath =
            file.getAbsolutePath()
                    .substring(0, file.getAbsolutePath().lastIndexOf(".")) + ".zip";
    try (var zipOutputStream = new ZipOutputStream(
            new FileOutputStream(zipFileAbsolutePath))) {
      zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
      Files.copy(file.toPath(), zipOutputStream);
    } catch (final IOException e) {
      return -1;
    }
    // Measured once the zip stream is closed and the archive is complete.
    return new File(zipFileAbsolutePath).length();
  }

  private long totalSize(File[] files) {
    long size = 0;
    for (File file : files) {
      size += file.length();
    }
    return size;
  }

  public void setMaxDirBytes(long maxDirBytes) {
    this.maxDirBytes = maxDirBytes;
  }

  // Ensure the current log is the correct file depending on the timestamp. Either leave the writer
  // in the same state or opening a new file. We are performing the following checks:
  //   1 - current file is still valid because it was opened within the time window.
  //   2 - create a new file if we have passed the time window.
  //   3 - prune files if needed.
  private void rotate() {
    // A new file opens when none is open, none has been opened yet, or 10,800,000 ms have passed
    // since the current file started.
    if (writer == null || lastRotationMillis == -1 || System.currentTimeMillis() - lastRotationMillis >= ROTATE_INTERVAL_MS) {
      pruneFiles();
      // Create new file with timestamp in the name.
      openWriter(Paths.get(filePathPrefix + "_" + FILE_TIMESTAMP_FORMAT.format(ZonedDateTime.now(ZoneOffset.UTC)) + ".csv"));
      // Taken after opening the file; openLatestFile uses the timestamp from the file name
      // instead.
      this.lastRotationMillis = System.currentTimeMillis();
    }
  }

  private void openWriter(Path filePath) {
    try {
      if (this.writer != null) {
        writer.close();
        this.writer = null;
      }
      // Opens in append mode, after closing the previous writer, so a reused file keeps its
      // existing rows.
      this.writer = new PrintWriter(new FileOutputStream(filePath.toFile(), true));
      // print CSV header.
      if (!Files.exists(filePath) || Files.size(filePath) == 0) {
        writer.write(CSV_HEADER + "\n");
        writer.flush();
      }
    } catch (IOException e) {
      // On failure the writer stays null, and rotate tries a fresh file on the next record.
      Loggers.systemLogger.error("Cannot write latency", e);
    }
  }

  public void shutdown() {
    stopped = true;
    // Read once into a local, so the null check and the close act on the same writer.
    PrintWriter w = this.writer;
    if (w != null) {
      w.close();
    }
    // Wakes the run loop if it is blocked on take.
    interrupt();
  }

  // Maps a location id to a readable name from the configured named locations, preferring the
  // city, then the state, then the country. It falls back to the id whenever the settings, the
  // named group or the location is missing, or all three fields are blank. For example, a location
  // with a blank city and state "X" gives "X".
  public static String resolveName(String namedLocations, String id) {
    if (ZalnetiaSettings.cloudLocations == null) {
      return id;
    }
    final NamedLocations foundLocation = ZalnetiaSettings.cloudLocations.get(namedLocations);
    if (foundLocation == null) {
      return id;
    }
    final Location location = foundLocation.getLocations().get(id);
    if (location == null) {
      return id;
    }
    final String city = location.getCity();
    final String state = location.getState();
    final String country = location.getCountry();
    if (!city.isBlank()) {
      return city;
    }
    if (!state.isBlank()) {
      return state;
    }
    if (!country.isBlank()) {
      return country;
    }
    return id;
  }

  // Current UTC time formatted as yyyy-MM-dd HH:mm:ss.
  public static String currentTimestamp() {
    return DATE_TIME_FORMAT.format(ZonedDateTime.now(ZoneOffset.UTC));
  }
}
