/*
 * Packs one regular file into a zip archive named after it, and unpacks such single-entry
 * archives, through the project's zip file-system provider. Both directions refuse inputs that are
 * not regular files and refuse nesting a zip inside a zip. The two-argument forms overwrite.
 */
package io.zalnetia;

import com.google.common.io.MoreFiles;

import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.zipfs.ZipFileSystemProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;

public final class ZipFiles {

  private static final String zipExtension = "zip";

  private ZipFiles() {}

  /**
   * One provider instance serves every archive this class opens.
   */
  private static final FileSystemProvider zipProvider = new ZipFileSystemProvider();

  /**
   * Checks the name string only, while isZipFile checks a path's extension; report.ZIP passes
   * both.
   */
  public static boolean isZipName(String fileName) {
    return CommonUtils.endsWithIgnoreCase(fileName, ".zip");
  }

  public static boolean isZipFile(Path file) {
    return MoreFiles.getFileExtension(file).equalsIgnoreCase(zipExtension);
  }

  public static Path zip(Path file, Path targetDirectory) throws IOException {
    return zip(file, targetDirectory, true);
  }

  public static Path zip(Path file, Path targetDirectory, boolean overwrite) throws IOException {
    if (!Files.isRegularFile(file)) {
      throw new IOException("Cannot zip a non-file '%s'".formatted(file));
    }
    if (isZipFile(file)) {
      throw new IOException("Cannot zip a zipped file '%s'".formatted(file));
    }
    // Example: /data/report.txt with target /out gives /out/report.zip holding /report.txt.
    Path zipFile =
        targetDirectory.resolve(
            "%s.%s".formatted(MoreFiles.getNameWithoutExtension(file), zipExtension));
    // Without overwrite, an existing archive of that name is left untouched and refused.
    if (overwrite) {
      Files.deleteIfExists(zipFile);
    } else if (Files.exists(zipFile)) {
      throw new IOException("Zip file '%s' already exists".formatted(zipFile));
    }
    // create=true lets the provider make the archive; the try block closes its file system before
    // the path is returned.
    try (var fileSystem = zipProvider.newFileSystem(zipFile, Map.of("create", "true"))) {
      Files.copy(file, fileSystem.getPath("/%s".formatted(file.getFileName())));
    }
    return zipFile;
  }

  public static Path unzip(Path zipFile, Path targetDirectory) throws IOException {
    return unzip(zipFile, targetDirectory, true);
  }

  public static Path unzip(Path zipFile, Path targetDirectory, boolean overwrite)
      throws IOException {
    if (!Files.isRegularFile(zipFile)) {
      throw new IOException("Cannot unzip a non-file '%s'".formatted(zipFile));
    }
    if (!isZipFile(zipFile)) {
      throw new IOException("Cannot unzip a non-zipped file '%s'".formatted(zipFile));
    }
    try (var fileSystem = zipProvider.newFileSystem(zipFile, Map.of())) {
      Path innerFile;
      // Only the first entry listed at the root is unpacked, and any others are ignored. An I/O
      // failure during listing surfaces as UncheckedIOException and is unwrapped back to its
      // IOException.
      try (var files = Files.list(fileSystem.getPath("/"))) {
        innerFile =
            files
                .findFirst()
                .orElseThrow(
                    () ->
                        new IOException(
                            "Could not find any contents in zip file '%s'".formatted(zipFile)));
      } catch (UncheckedIOException e) {
        throw e.getCause();
      }
      if (!Files.isRegularFile(innerFile)) {
        throw new IOException(
            "Cannot unzip a non-file '%s' from inside a zip file '%s'"
                .formatted(innerFile, zipFile));
      }
      if (isZipFile(innerFile)) {
        throw new IOException(
            "Cannot unzip a zipped file '%s' from inside a zip file '%s'"
                .formatted(innerFile, zipFile));
      }
      Path target = targetDirectory.resolve(innerFile.getFileName().toString());
      // Without overwrite, an existing target is returned as it is and nothing is copied.
      if (!overwrite && Files.exists(target)) {
        return target;
      }
      return Files.copy(innerFile, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
