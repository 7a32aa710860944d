/*
 * Classifies what currently sits at a mount-point path and wraps the NIO calls used to remove or
 * move it. getStatus compares the entry's own attributes with those of whatever it resolves to, so
 * it can tell a live mount point or link from a stale one, and logs any combination it cannot
 * place.
 */
package io.zalnetia.core.dataPlane.winfsp;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;

public final class MountPointUtil {
  private MountPointUtil() {}

  public enum Status {
    NOT_EXISTS,
    ACTIVE_MOUNT_POINT,
    BROKEN_MOUNT_POINT,
    EMPTY_FOLDER,
    NON_EMPTY_FOLDER,
    FILE,
    SYMLINK,
    UNKNOWN
  }

  public static Status getStatus(Path path)
      throws IOException {
    // NOFOLLOW_LINKS inspects the entry itself, so null here means nothing exists at the path at
    // all.
    BasicFileAttributes attrs = readAttributesOrNull(path, LinkOption.NOFOLLOW_LINKS);
    if (attrs == null) {
      return Status.NOT_EXISTS;
    }

    // Reading again while following links tells whether the entry's target still resolves.
    BasicFileAttributes targetAttrs = readAttributesOrNull(path);
    if (targetAttrs == null) {
      // Path is a stale link
      if (attrs.isOther() && attrs.isDirectory()) {
        return Status.BROKEN_MOUNT_POINT;
      } else if (attrs.isSymbolicLink()) {
        return Status.SYMLINK;
      }

      logUnknownMountPoint(path, attrs, targetAttrs);

      return Status.UNKNOWN;
    }

    // The combined other-and-directory test must come before the plain isDirectory test, because
    // such an entry also reports isDirectory and would otherwise be classed as a folder.
    if (attrs.isOther() && attrs.isDirectory()) {
      return Status.ACTIVE_MOUNT_POINT;
    } else if (attrs.isSymbolicLink()) {
      return Status.SYMLINK;
    } else if (attrs.isRegularFile()) {
      return Status.FILE;
    } else if (attrs.isDirectory()) {
      if (CommonUtils.isDirectoryEmpty(path)) {
        return Status.EMPTY_FOLDER;
      } else {
        return Status.NON_EMPTY_FOLDER;
      }
    } else {
      logUnknownMountPoint(path, attrs, targetAttrs);

      return Status.UNKNOWN;
    }
  }

  /**
   * Only NoSuchFileException becomes null; other failures, such as denied access, propagate to the
   * caller of getStatus.
   */
  private static BasicFileAttributes readAttributesOrNull(Path path, LinkOption... options)
      throws IOException {
    try {
      return Files
          .getFileAttributeView(path, BasicFileAttributeView.class, options)
          .readAttributes();
    } catch (NoSuchFileException e) {
      return null;
    }
  }

  private static void logUnknownMountPoint(
      Path path,
      BasicFileAttributes attrs,
      BasicFileAttributes targetAttrs) {
    Loggers.systemLogger.warn(
        "UNKNOWN MOUNT POINT - source attributes: {}, target attributes: {}, path: '{}'",
        describeAttributes(attrs),
        describeAttributes(targetAttrs),
        path
    );
  }

  /**
   * Null prints as "[not found]", which is how an unresolved target shows up in the warning.
   */
  private static String describeAttributes(BasicFileAttributes attrs) {
    if (attrs == null) {
      return "[not found]";
    }

    return "[isFile=%s; isDir=%s; isSymlink=%s; isOther=%s]"
        .formatted(
            attrs.isRegularFile(),
            attrs.isDirectory(),
            attrs.isSymbolicLink(),
            attrs.isOther()
        );
  }

  public static void deletePath(Path path)
      throws IOException {
    // Files.delete fails on a missing path and on a non-empty directory.
    Files.delete(path);
  }

  public static void movePath(Path sourcePath, Path targetPath)
      throws IOException {
    // Without copy options, Files.move fails if the target already exists.
    Files.move(sourcePath, targetPath);
  }
}
