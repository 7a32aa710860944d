/*
 * Static helpers over jcifs that read, write, list, delete and measure files on an SMB share, and
 * that reach a transport's credit semaphore by reflection. The write helpers open an
 * SmbRandomAccessFile, truncate it, and write through SmbRandomAccessOutputStream. They then set
 * the length to the content size and close the file themselves, because that stream's close does
 * nothing. The read helpers size their result from the file length. The directory helpers append a
 * trailing slash before resolving a path. The throttled variants hand the copying to
 * ThrottledStreams.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import jcifs.CIFSException;
import jcifs.RuntimeCIFSException;
import jcifs.SmbResource;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import jcifs.smb.SmbSessionInternal;
import jcifs.smb.SmbTreeHandleInternal;

public class SmbFiles {
  /**
   * Resolved once at class load; if jcifs lacks the class or field, the RuntimeException fails the
   * initialization of SmbFiles and every later use of it.
   */
  private static final Field creditsField = createCreditsField();

  private static Field createCreditsField() {
    try {
      var transportImpl = Class.forName("jcifs.smb.SmbTransportImpl");
      var field = transportImpl.getDeclaredField("credits");
      field.setAccessible(true);
      return field;
    } catch (ClassNotFoundException | NoSuchFieldException e) {
      throw new RuntimeException(e);
    }
  }

  /** Opens a tree handle of the file and closes it again. */
  public static int getAvailableCredits(SmbFile file) throws IOException, RuntimeCIFSException {
    // Permits free on the transport right now, not the total the server granted.
    return getTransportCredits(file).availablePermits();
  }

  /**
   * Reads the credit semaphore of the file's transport via reflection.
   */
  public static Semaphore getTransportCredits(SmbFile file) throws IOException, RuntimeCIFSException {
    // Tree handle, session and transport are closed when the block ends; only the semaphore
    // reference read from the transport is returned.
    try (var treeHandle = (SmbTreeHandleInternal)file.getTreeHandle();
         var session = (SmbSessionInternal)treeHandle.getSession();
         var transport = session.getTransport()) {
      try {
        return (Semaphore)creditsField.get(transport);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void writeFileTransformed(SmbResource resource, String path, byte[] content, ThrottledStreams throttle, AtomicBoolean cancelled)
      throws IOException, RuntimeCIFSException
  {
    var file = new SmbFile(resource, path);
    var randomAccessFile = new SmbRandomAccessFile(file, "rw");
    // Truncating before writing ensures that a shorter new content leaves no tail of the old file.
    randomAccessFile.setLength(0);
    randomAccessFile.open();
    // The cancellation flag is checked by the wrapping stream, so a cancel stops the throttled
    // copy partway.
    try (var outputStream = new CancellableOutputStream(new SmbRandomAccessOutputStream(randomAccessFile), cancelled)) {
      throttle.writeThrottled(content, outputStream);
      // Setting the length to the content size fixes the final file size at exactly the bytes
      // given.
      randomAccessFile.setLength(content.length);
    } finally {
      // The output stream's close leaves the file open, so the random-access file and the SmbFile
      // are closed here even when the write fails.
      randomAccessFile.close();
      file.close();
    }
  }

  public static void writeFile(SmbResource resource, String path, byte[] content) throws IOException, RuntimeCIFSException {
    var file = new SmbFile(resource, path);
    var randomAccessFile = new SmbRandomAccessFile(file, "rw");
    // Same truncate, write, set-length sequence as writeFileTransformed, without throttling or
    // cancellation.
    randomAccessFile.setLength(0);
    randomAccessFile.open();
    try (var stream = new SmbRandomAccessOutputStream(randomAccessFile)) {
      stream.write(content);
      stream.flush();
      randomAccessFile.setLength(content.length);
    } finally {
      randomAccessFile.close();
      file.close();
    }
  }

  public static byte[] readFileTransformed(SmbResource resource, String path, ThrottledStreams throttle) throws IOException, RuntimeCIFSException {
    try (var smbFile = new SmbFile(resource, path)) {
      try (var stream = smbFile.openInputStream()) {
        // The file length is passed as the expected size of the read.
        return throttle.readAllBytes(stream, smbFile.length());
      }
    }
  }

  public static byte[] readFile(SmbResource resource, String path) throws IOException, RuntimeCIFSException {
    try (var smbFile = new SmbFile(resource, path)) {
      try (var stream = smbFile.openInputStream()) {
        // The buffer is presized to the reported length, so a file that does not change is read
        // without regrowing it.
        var outputStream = new PresizedByteArrayOutputStream(smbFile.length());
        stream.transferTo(outputStream);
        return outputStream.toByteArray();
      }
    }
  }

  /** Recursively sums the sizes of the files whose names match the filter. */
  public static long sumFileSizes(SmbFile entry, Predicate<String> fileNameFilter) throws CIFSException, RuntimeCIFSException {
    long result = 0;
    try (var children = entry.children()) {
      while (children.hasNext()) {
        // Entries that are not SmbFile instances are skipped.
        if (!(children.next() instanceof SmbFile child))
          continue;
        // Directories are always recursed into; the filter only decides which plain files count,
        // e.g. a filter on ".bak" still descends into every subfolder.
        if (child.isDirectory())
          result += sumFileSizes(child, fileNameFilter);
        else if (child.isFile() && fileNameFilter.test(child.getName()))
          result += child.length();
      }
    }
    return result;
  }

  /** Skips the . and .. entries */
  @SuppressFBWarnings(
          value = "PATH_TRAVERSAL_IN",
          justification = "Child names come from the share's own listing (. and .. skipped) and are only reported back; whoever controls them can already write to the share")
  public static boolean allChildrenMatch(SmbResource resource, String fileName, io.zalnetia.objectStorage.clouds.ObjectPredicate pred)
      throws IOException, RuntimeCIFSException
  {
    // The trailing slash makes jcifs resolve the name as a directory.
    try (var directory = new SmbFile(resource, SmbFiles.withTrailingSlash(fileName))) {
      try (var children = directory.children()) {
        while (children.hasNext()) {
          if (!(children.next() instanceof SmbFile child))
            continue;
          if (child.getName().equals(".") || child.getName().equals(".."))
            continue;
          // The predicate gets the child path built with Paths.get, e.g. "in" and "a.csv" give
          // "in/a.csv" on a Unix-like JVM; the first failing child stops the scan, and an empty
          // directory yields true.
          if (!pred.apply(java.nio.file.Paths.get(fileName, child.getName()).toString(), child.getContentLengthLong(), null))
            return false;
        }
      }
    }
    return true;
  }

  public static io.zalnetia.objectStorage.clouds.ObjectDetails listObjects(SmbResource resource, String fileName, String prefix)
          throws IOException, RuntimeCIFSException
  {
    var result = new ArrayList<io.zalnetia.objectStorage.clouds.ObjectEntry>();
    // The time is taken before listing, so entries changed during the scan may be newer than
    // listTime.
    var listTime = System.currentTimeMillis();
    try (var directory = new SmbFile(resource, SmbFiles.withTrailingSlash(fileName))) {
      try (var children = directory.children()) {
        while (children.hasNext()) {
          if (!(children.next() instanceof SmbFile child))
            continue;
          if (child.getName().equals(".") || child.getName().equals(".."))
            continue;
          // Only names starting with prefix are kept; an empty prefix keeps every entry.
          if (!child.getName().startsWith(prefix))
            continue;
          var lastModified = child.getLastModified();
          result.add(new io.zalnetia.objectStorage.clouds.ObjectEntry(child.getName(), lastModified));
        }
      }
    }
    var arr = new io.zalnetia.objectStorage.clouds.ObjectEntry[result.size()];
    result.toArray(arr);
    return new io.zalnetia.objectStorage.clouds.ObjectDetails(listTime, arr);
  }

  public static void createDirectories(SmbResource resource, Path directory) throws IOException, RuntimeCIFSException {
    try (var smbFile = new SmbFile(resource, withTrailingSlash(directory.toString()))) {
      smbFile.mkdirs();
    }
  }

  public static boolean exists(SmbResource resource, String filename) throws IOException, RuntimeCIFSException {
    try (var smbFile = new SmbFile(resource, filename)) {
      return smbFile.exists();
    }
  }

  public static void delete(SmbResource resource, String filename) throws IOException, RuntimeCIFSException {
    // The path is resolved with a trailing slash, so the directory form is what gets deleted.
    try (var smbFile = resource.resolve(withTrailingSlash(filename))) {
      smbFile.delete();
    }
  }

  public static boolean isDirectory(SmbResource resource, String filename) throws IOException, RuntimeCIFSException {
    try {
      try (var smbFile = new SmbFile(resource, withTrailingSlash(filename))) {
        // Both checks must pass, and any CIFSException counts as "not a directory" rather than an
        // error.
        return smbFile.isDirectory() && smbFile.exists();
      }
    } catch (CIFSException cifsException) {
      return false;
    }
  }

  public static void createDirectory(SmbResource resource, String filename) throws IOException, RuntimeCIFSException {
    try (var smbFile = new SmbFile(resource, withTrailingSlash(filename))) {
      smbFile.mkdir();
    }
  }

  public static byte[] readAclBytes(SmbFile smbFile) throws IOException, RuntimeCIFSException {
    return SmbSecurityDescriptors.readSecurityDescriptor(smbFile);
  }

  /**
   * Appends "/" only when it is missing, e.g. "out" becomes "out/" and "out/" is unchanged.
   */
  public static String withTrailingSlash(String filename) {
    return filename.endsWith("/") ? filename : filename + "/";
  }
}
