/*
 * Maps WinFsp file metadata (attribute flags, security descriptors and reparse points) to and from
 * extended attributes on a FileNode. Setters drop whatever can be rebuilt, such as the read-only
 * bit, the archive or directory bit, default descriptors and empty reparse points, and remove the
 * attribute when nothing is left. Getters first move values found under older keys to the current
 * keys and call core.saveNode, so a read can also write the node. The default descriptor sets are
 * built once at class load from SDDL strings, and ByteArrayKey gives byte arrays value equality so
 * those sets can be searched.
 */
package io.zalnetia.core.dataPlane.winfsp;

import com.github.jnrwinfspteam.jnrwinfsp.api.FileAttributes;
import com.github.jnrwinfspteam.jnrwinfsp.api.NTStatusException;
import com.github.jnrwinfspteam.jnrwinfsp.api.ReparsePoint;
import com.github.jnrwinfspteam.jnrwinfsp.api.SecurityDescriptorHandler;

import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class WinFspMetadataCodec {
  // File attributes.
  private static final int ATTRIBUTE_BYTES = Integer.SIZE / Byte.SIZE;
  private static final String ATTRIBUTES_KEY =
      ZalnetiaXAttrs.WINFSP_FILE_ATTRIBUTES.getKey();
  private static final String SECURITY_KEY =
      ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey();
  private static final String REPARSE_KEY =
      ZalnetiaXAttrs.WINFSP_REPARSE_POINT.getKey();
  private static final String OLD_ATTRIBUTES_KEY =
      ZalnetiaXAttrs.WINFSP_OLD_FA.getKey();
  private static final String OLD_SECURITY_KEY =
      ZalnetiaXAttrs.WINFSP_OLD_SD.getKey();
  private static final String OLD_REPARSE_KEY =
      ZalnetiaXAttrs.WINFSP_OLD_RP.getKey();
  private static final String OLDER_SECURITY_KEY =
      ZalnetiaXAttrs.WINFSP_OLD_OLD_SD.getKey();
  private static final Charset UTF16LE = StandardCharsets.UTF_16LE;
  /**
   * Attribute masks are stored as one big-endian int.
   */
  private static final ByteOrder ATTRIBUTE_ORDER = ByteOrder.BIG_ENDIAN;

  // Security descriptors.
  private static final String DEFAULT_DIR_SDDL =
      "O:BAG:BAD:PAR(A;OICI;FA;;;SY)"
          + "(A;OICI;FA;;;BA)(A;OICI;FA;;;WD)";
  private static final String DEFAULT_FILE_SDDL =
      "O:BAG:BAD:AI(A;OICIID;FA;;;SY)"
          + "(A;OICIID;FA;;;BA)(A;OICIID;FA;;;WD)";
  // Security descriptors of directories that are treated as the default
  // directory security descriptor.
  private static final Set<String> DEFAULT_DIR_SDDL_VARIANTS =
      Set.of(
          DEFAULT_FILE_SDDL,
          "O:BAG:BAD:AI(A;OICIID;FA;;;SY)(A;OICIID;FA;;;WD)(A;OICIID;FA;;;BA)",
          "O:BAG:BAD:AI(A;OICIID;FA;;;BA)(A;OICIID;FA;;;SY)(A;OICIID;FA;;;WD)",
          "O:BAG:BAD:AI(A;OICIID;FA;;;BA)(A;OICIID;FA;;;WD)(A;OICIID;FA;;;SY)",
          "O:BAG:BAD:AI(A;OICIID;FA;;;WD)(A;OICIID;FA;;;SY)(A;OICIID;FA;;;BA)",
          "O:BAG:BAD:AI(A;OICIID;FA;;;WD)(A;OICIID;FA;;;BA)(A;OICIID;FA;;;SY)",
          "O:BAG:BAD:(A;OICI;FA;;;SY)(A;OICI;FA;;;BA)(A;OICI;FA;;;WD)",
          "O:BAG:BAD:(A;OICI;FA;;;SY)(A;OICI;FA;;;WD)(A;OICI;FA;;;BA)",
          "O:BAG:BAD:(A;OICI;FA;;;BA)(A;OICI;FA;;;SY)(A;OICI;FA;;;WD)",
          "O:BAG:BAD:(A;OICI;FA;;;BA)(A;OICI;FA;;;WD)(A;OICI;FA;;;SY)",
          "O:BAG:BAD:(A;OICI;FA;;;WD)(A;OICI;FA;;;SY)(A;OICI;FA;;;BA)",
          "O:BAG:BAD:(A;OICI;FA;;;WD)(A;OICI;FA;;;BA)(A;OICI;FA;;;SY)");
  // Security descriptors of files that are treated as the default file
  // security descriptor.
  private static final String INHERITED_FILE_SDDL =
      "O:BAG:BAD:AI(A;ID;FA;;;SY)"
          + "(A;ID;FA;;;BA)(A;ID;FA;;;WD)";
  private static final Set<String> INHERITED_FILE_SDDL_VARIANTS =
      Set.of(
          INHERITED_FILE_SDDL,
          "O:BAG:BAD:AI(A;ID;FA;;;SY)(A;ID;FA;;;WD)(A;ID;FA;;;BA)",
          "O:BAG:BAD:AI(A;ID;FA;;;BA)(A;ID;FA;;;SY)(A;ID;FA;;;WD)",
          "O:BAG:BAD:AI(A;ID;FA;;;BA)(A;ID;FA;;;WD)(A;ID;FA;;;SY)",
          "O:BAG:BAD:AI(A;ID;FA;;;WD)(A;ID;FA;;;SY)(A;ID;FA;;;BA)",
          "O:BAG:BAD:AI(A;ID;FA;;;WD)(A;ID;FA;;;BA)(A;ID;FA;;;SY)",
          "O:BAG:BAD:(A;ID;FA;;;SY)(A;ID;FA;;;BA)(A;ID;FA;;;WD)",
          "O:BAG:BAD:(A;ID;FA;;;SY)(A;ID;FA;;;WD)(A;ID;FA;;;BA)",
          "O:BAG:BAD:(A;ID;FA;;;BA)(A;ID;FA;;;SY)(A;ID;FA;;;WD)",
          "O:BAG:BAD:(A;ID;FA;;;BA)(A;ID;FA;;;WD)(A;ID;FA;;;SY)",
          "O:BAG:BAD:(A;ID;FA;;;WD)(A;ID;FA;;;SY)(A;ID;FA;;;BA)",
          "O:BAG:BAD:(A;ID;FA;;;WD)(A;ID;FA;;;BA)(A;ID;FA;;;SY)",
          "O:BAG:BAD:(A;;FA;;;SY)(A;;FA;;;BA)(A;;FA;;;WD)",
          "O:BAG:BAD:(A;;FA;;;SY)(A;;FA;;;WD)(A;;FA;;;BA)",
          "O:BAG:BAD:(A;;FA;;;BA)(A;;FA;;;SY)(A;;FA;;;WD)",
          "O:BAG:BAD:(A;;FA;;;BA)(A;;FA;;;WD)(A;;FA;;;SY)",
          "O:BAG:BAD:(A;;FA;;;WD)(A;;FA;;;SY)(A;;FA;;;BA)",
          "O:BAG:BAD:(A;;FA;;;WD)(A;;FA;;;BA)(A;;FA;;;SY)");
  private static final ByteOrder REPARSE_ORDER = ByteOrder.BIG_ENDIAN;
  private static final ReparsePoint EMPTY_REPARSE_POINT =
      new ReparsePoint(new byte[0], 0);
  /**
   * Handed out only as a copy through getProtectedDirSd.
   */
  private static final byte[] PROTECTED_DIR_SD = toSecurityDescriptor(DEFAULT_DIR_SDDL);
  /**
   * Returned for directories with no stored descriptor, and used as the normalized directory form
   * in isSecurityDescriptorEqual.
   */
  private static final byte[] DEFAULT_DIR_SD =
      toSecurityDescriptor(DEFAULT_FILE_SDDL);
  /**
   * Binary form of every accepted ordering of the same three entries, so a descriptor that matches
   * any of them counts as the directory default.
   */
  private static final Set<ByteArrayKey> DEFAULT_DIR_SD_KEYS =
      DEFAULT_DIR_SDDL_VARIANTS.stream().map(
              sddl -> new ByteArrayKey(toSecurityDescriptor(sddl)))
          .collect(Collectors.toUnmodifiableSet());
  private static final byte[] DEFAULT_FILE_SD =
      toSecurityDescriptor(INHERITED_FILE_SDDL);
  private static final Set<ByteArrayKey> DEFAULT_FILE_SD_KEYS =
      INHERITED_FILE_SDDL_VARIANTS.stream().map(
              sddl -> new ByteArrayKey(toSecurityDescriptor(sddl)))
          .collect(Collectors.toUnmodifiableSet());

  /**
   * Used only by static initializers, so a failure here surfaces as an ExceptionInInitializerError
   * and the class can't be used.
   */
  private static byte[] toSecurityDescriptor(String sddl) {
    try {
      return SecurityDescriptorHandler.securityDescriptorToBytes(sddl);
    } catch (NTStatusException ex) {
      throw new RuntimeException(String.format(
          "Could not decode default security descriptor: NT-STATUS = 0x%08X",
          ex.getNtStatus()));
    }
  }

  /**
   * Mutates the caller's set, so it must be mutable, and does not save the node. Example:
   * {READONLY, ARCHIVE, HIDDEN} on a file stores only HIDDEN, while {READONLY, ARCHIVE} removes
   * the stored value.
   */
  public static void setAttributes(FileNode node,
                                   Set<FileAttributes> attributes) {
    // Never store the read-only bit.
    attributes.remove(FileAttributes.FILE_ATTRIBUTE_READONLY);

    // The archive and directory attributes follow from the node type and
    // are not stored.
    if (node.isFile()) {
      attributes.remove(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
    } else if (node.isDirectory()) {
      attributes.remove(FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
    }

    // Only store attributes if any remain.
    if (attributes.isEmpty()) {
      node.removeXAttr(ATTRIBUTES_KEY);
    } else {
      node.setXAttr(ATTRIBUTES_KEY,
                                    encodeAttributes(attributes),
                                    true);
    }
  }

  /**
   * Read-only is never reported because it is never stored. Example: a directory with HIDDEN
   * stored returns {HIDDEN, DIRECTORY}.
   */
  public static EnumSet<FileAttributes> getAttributes(
      FileNode node, FileSystemCore core) {
    // Migrate attributes stored under the old key.
    migrateOldAttributes(node, core);

    // A missing key gives null, which the next line turns into an empty set.
    byte[] attributes = node.getXAttrs().getOrDefault(
        ATTRIBUTES_KEY, null);
    EnumSet<FileAttributes> result = (attributes == null ?
        EnumSet.noneOf(FileAttributes.class) : decodeAttributes(attributes));

    // Synthesize the archive or directory attributes from the type of the
    // file.
    if (node.isFile()) {
      result.add(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
    } else if (node.isDirectory()) {
      result.add(FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
    }

    return result;
  }

  /**
   * && binds tighter than ||, so each default check applies only to its own node type. A node that
   * is neither a file nor a directory keeps any non-null descriptor.
   */
  public static void setSecurityDescriptor(
      FileNode node, byte[] securityDescriptor) {
    // Only store the security descriptor if it differs from the default.
    if (securityDescriptor == null
        || node.isDirectory() &&
        DEFAULT_DIR_SD_KEYS.contains(new ByteArrayKey(securityDescriptor))
        || (node.isFile() &&
        DEFAULT_FILE_SD_KEYS.contains(new ByteArrayKey(securityDescriptor)))) {
      node.removeXAttr(SECURITY_KEY);
    } else {
      node.setXAttr(SECURITY_KEY, securityDescriptor,
                                    true);
    }
  }

  public static byte[] getSecurityDescriptor(
      FileNode node, FileSystemCore core) {
    // Nodes flagged by core get an empty descriptor, and migration is skipped for them.
    if (core.hasNoSecurityDescriptor(node)) {
      return new byte[0];
    } else {
      return readSecurityDescriptor(node, core);
    }
  }

  /**
   * Legacy migration runs first. If both older keys are present, the old-key value then overwrites
   * the one taken from the legacy key.
   */
  public static byte[] readSecurityDescriptor(
      FileNode node, FileSystemCore core) {
    // Migrate security descriptors stored under the legacy key.
    migrateLegacySecurityDescriptor(node, core);

    // Migrate security descriptors stored under the old key.
    migrateOldSecurityDescriptor(node, core);

    byte[] securityDescriptor = node.getXAttrs().getOrDefault(
        SECURITY_KEY, null);
    // Defaults are cloned so callers never receive the shared constant arrays.
    if (securityDescriptor != null) {
      return securityDescriptor;
    } else if (node.isDirectory()) {
      return DEFAULT_DIR_SD.clone();
    } else {
      return DEFAULT_FILE_SD.clone();
    }
  }

  public static byte[] getProtectedDirSd() {
    return PROTECTED_DIR_SD.clone();
  }

  /**
   * Stored descriptors are never defaults, because the setter removes them, and an absent
   * descriptor reads back as DEFAULT_DIR_SD or DEFAULT_FILE_SD. Mapping every default variant of
   * the argument to that same array lets both sides compare equal. Example: a directory with
   * nothing stored, compared with a reordered default, yields DEFAULT_DIR_SD on both sides and
   * returns true.
   */
  public static boolean isSecurityDescriptorEqual(
      FileNode node, byte[] securityDescriptor, FileSystemCore core) {
    // Unlike the setter, null is rejected here with a NullPointerException.
    Objects.requireNonNull(securityDescriptor);

    // Normalize the security descriptor
    if (node.isDirectory() &&
        DEFAULT_DIR_SD_KEYS.contains(new ByteArrayKey(securityDescriptor))) {
      securityDescriptor = DEFAULT_DIR_SD.clone();
    } else if (node.isFile() &&
        DEFAULT_FILE_SD_KEYS.contains(new ByteArrayKey(securityDescriptor))) {
      securityDescriptor = DEFAULT_FILE_SD.clone();
    }

    // The read may migrate older keys and save the node, and it ignores hasNoSecurityDescriptor.
    return Arrays.equals(readSecurityDescriptor(node, core),
        securityDescriptor);
  }

  public static void setReparsePoint(FileNode node, ReparsePoint reparsePoint) {
    // Only store reparse points if they are not empty.
    if (reparsePoint == null || isEmptyReparsePoint(reparsePoint)) {
      node.removeXAttr(REPARSE_KEY);
    } else {
      node.setXAttr(REPARSE_KEY, encodeReparsePoint(reparsePoint),
                                    true);
    }
  }

  public static ReparsePoint getReparsePoint(
      FileNode node, FileSystemCore core) {
    // Migrate reparse points stored under the old key.
    migrateOldReparsePoint(node, core);

    byte[] reparsePoint = node.getXAttrs().getOrDefault(
        REPARSE_KEY, null);
    // Absent reparse data returns the one shared empty instance.
    return (reparsePoint == null ? EMPTY_REPARSE_POINT :
        decodeReparsePoint(reparsePoint));
  }

  private static void migrateOldAttributes(
      FileNode node, FileSystemCore core) {
    byte[] attributes = node.getXAttrs().getOrDefault(
        OLD_ATTRIBUTES_KEY, null);
    if (attributes != null) {
      // The old value overrides any value already under the current key, and the node is saved so
      // the migration happens only once.
      node.removeXAttr(OLD_ATTRIBUTES_KEY);
      setAttributes(node, decodeAttributes(attributes));
      core.saveNode(node);
    }
  }

  private static void migrateLegacySecurityDescriptor(
      FileNode node, FileSystemCore core) {
    byte[] securityDescriptor = node.getXAttrs().getOrDefault(
        OLDER_SECURITY_KEY, null);
    // Most nodes have no legacy value and return here without a save.
    if (securityDescriptor == null) {
      return;
    }

    // The key is removed before parsing, so a value that fails to parse is dropped, with only a
    // stack trace printed.
    node.removeXAttr(OLDER_SECURITY_KEY);

    // The legacy value is an SDDL string in UTF-16LE.
    try {
      setSecurityDescriptor(
          node, SecurityDescriptorHandler.securityDescriptorToBytes(
              UTF16LE.decode(ByteBuffer.wrap(securityDescriptor)).toString()));
    } catch (NTStatusException ex) {
      ex.printStackTrace();
    } finally {
      // Saving in finally persists the removal even when parsing failed, so the bad value is not
      // tried again.
      core.saveNode(node);
    }
  }

  private static void migrateOldSecurityDescriptor(
      FileNode node, FileSystemCore core) {
    byte[] securityDescriptor = node.getXAttrs().getOrDefault(
        OLD_SECURITY_KEY, null);
    if (securityDescriptor != null) {
      node.removeXAttr(OLD_SECURITY_KEY);
      // Passes through the setter, so a default descriptor found under the old key is removed, not
      // copied.
      setSecurityDescriptor(node, securityDescriptor);
      core.saveNode(node);
    }
  }

  private static void migrateOldReparsePoint(
      FileNode node, FileSystemCore core) {
    byte[] reparsePoint = node.getXAttrs().getOrDefault(
        OLD_REPARSE_KEY, null);
    if (reparsePoint != null) {
      node.removeXAttr(OLD_REPARSE_KEY);
      // The old value is decoded and then re-encoded through the setter, so an empty one is
      // removed.
      setReparsePoint(node, decodeReparsePoint(reparsePoint));
      core.saveNode(node);
    }
  }

  /**
   * The absolute putInt leaves the position alone, and array() returns the backing array. Example:
   * a mask of 0x12 becomes bytes 00 00 00 12.
   */
  private static byte[] encodeAttributes(Set<FileAttributes> attributes) {
    ByteBuffer bb = ByteBuffer.allocate(ATTRIBUTE_BYTES)
        .order(ATTRIBUTE_ORDER);
    return bb.putInt(0, FileAttributes.intOf(attributes)).array();
  }

  /**
   * Only the first four bytes are read, and a shorter array throws IndexOutOfBoundsException.
   */
  private static EnumSet<FileAttributes> decodeAttributes(byte[] data) {
    return FileAttributes.setOf(ByteBuffer.wrap(data)
        .order(ATTRIBUTE_ORDER).getInt(0));
  }

  /**
   * Layout is a four-byte big-endian tag followed by the raw data. Example: tag 0x12345678 with
   * data {1, 2} encodes to 12 34 56 78 01 02.
   */
  private static byte[] encodeReparsePoint(ReparsePoint reparsePoint) {
    ByteBuffer bb = ByteBuffer.allocate(
            ATTRIBUTE_BYTES + reparsePoint.getData().length)
        .order(REPARSE_ORDER);

    // The tag comes first, followed by the data.
    bb.putInt(reparsePoint.getTag()).put(reparsePoint.getData());
    return bb.array();
  }

  /**
   * Inverse of encodeReparsePoint: everything after the tag is data, so a four-byte input gives
   * empty data, and fewer than four bytes throws BufferUnderflowException.
   */
  private static ReparsePoint decodeReparsePoint(byte[] reparsePoint) {
    ByteBuffer bb = ByteBuffer.wrap(reparsePoint).order(REPARSE_ORDER);
    int tag = bb.getInt();
    byte[] data = new byte[bb.remaining()];
    bb.get(data);

    return new ReparsePoint(data, tag);
  }

  private static boolean isEmptyReparsePoint(ReparsePoint reparsePoint) {
    // Compares by content, so an empty reparse point built elsewhere also matches.
    return reparsePoint.getTag() == EMPTY_REPARSE_POINT.getTag()
        && Arrays.equals(reparsePoint.getData(), EMPTY_REPARSE_POINT.getData());
  }

  /**
   * Only static members exist, so no instances are made.
   */
  private WinFspMetadataCodec() {
  }

  /**
   * Arrays use identity for equals and hashCode, and this wrapper compares contents instead. It
   * keeps the reference it is given, so a wrapped array must not change while it sits in a set.
   */
  private static final class ByteArrayKey {
    private final byte[] bytes;

    private ByteArrayKey(byte[] bytes) {
      this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if (o == null || getClass() != o.getClass()) {
        return false;
      } else {
        ByteArrayKey other = (ByteArrayKey) o;
        return Arrays.equals(this.bytes, other.bytes);
      }
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(this.bytes);
    }
  }
}
