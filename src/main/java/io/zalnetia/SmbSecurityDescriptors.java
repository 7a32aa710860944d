/*
 * Reads a file's security descriptor by reflectively calling jcifs's non-public
 * SmbFile.querySecurity, then writes the parsed descriptor back out as bytes. The layout is a
 * 20-byte header followed by the owner SID, the group SID and the ACL. Every piece is built first,
 * so its size is known before the header offsets and the ACL and ACE size fields are filled in.
 * copyBytes then joins the pieces, passing a running offset from one copy to the next.
 */
package io.zalnetia;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import jcifs.CIFSException;
import jcifs.RuntimeCIFSException;
import jcifs.internal.dtyp.ACE;
import jcifs.internal.dtyp.SecurityDescriptor;
import jcifs.internal.util.SMBUtil;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbTreeHandleInternal;

final class SmbSecurityDescriptors {
  /**
   * Looked up once at class load; a jcifs without this method fails initialization of the whole
   * class.
   */
  private static final java.lang.reflect.Method querySecurityMethod = createQuerySecurityMethod();
  private static final byte[] EMPTY = new byte[0];

  /** Reads a raw security descriptor */
  static byte[] readSecurityDescriptor(SmbFile file)
          throws CIFSException, RuntimeCIFSException {
    // The tree handle is only needed for the query and is closed before serializing.
    try (var treeHandle = (SmbTreeHandleInternal)file.getTreeHandle()) {
      // 7 = owner, group and DACL security information
      return serializeDescriptor(querySecurity(file, treeHandle, 7));
    }
  }

  private static java.lang.reflect.Method createQuerySecurityMethod() {
    try {
      var smbTreeHandleImpl = Class.forName("jcifs.smb.SmbTreeHandleImpl");
      var method =  SmbFile.class.getDeclaredMethod("querySecurity", smbTreeHandleImpl, Integer.TYPE);
      method.setAccessible(true);
      return method;
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  private static SecurityDescriptor querySecurity(SmbFile file, SmbTreeHandleInternal treeHandle, int securityInfo)
          throws CIFSException, RuntimeCIFSException
  {
    try {
      return (SecurityDescriptor)querySecurityMethod.invoke(file, treeHandle, securityInfo);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper: CIFSException, RuntimeException and Error are rethrown as
      // they are, and any other checked throwable is wrapped in RuntimeException.
      switch (e.getTargetException()) {
        case CIFSException ex -> throw ex;
        case RuntimeException ex -> throw ex;
        case Error ex -> throw ex;
        case Throwable ex -> throw new RuntimeException(ex);
      }
    }
  }

  private static byte[] serializeDescriptor(SecurityDescriptor descriptor) {
    var header = writeDescriptorHeader(descriptor);
    // A missing SID becomes zero bytes, so writeDescriptorOffsets leaves its offset at 0.
    var owner = descriptor.getOwnerUserSid() == null ? EMPTY : descriptor.getOwnerUserSid().toByteArray();
    var group = descriptor.getOwnerGroupSid() == null ? EMPTY : descriptor.getOwnerGroupSid().toByteArray();
    var aces = descriptor.getAces() == null ? EMPTY : serializeAcl(descriptor.getAces());
    // Offsets depend on the sizes of the parts, so they are written after every part is serialized
    // but before copying.
    writeDescriptorOffsets(header, owner.length, group.length, aces.length);
    var bytes = new byte[header.length + owner.length + group.length + aces.length];
    var offset = 0;
    offset = copyBytes(bytes, offset, header);
    offset = copyBytes(bytes, offset, owner);
    offset = copyBytes(bytes, offset, group);
    offset = copyBytes(bytes, offset, aces);
    return bytes;
  }

  private static byte[] writeDescriptorHeader(SecurityDescriptor descriptor) {
    var header = new byte[20];
    // Byte 0 is set to 1, byte 1 stays 0, and the descriptor type goes into bytes 2–3; the offsets
    // at 4–19 are filled in later.
    header[0] = 1;
    SMBUtil.writeInt2(descriptor.getType(), header, 2);
    return header;
  }

  /**
   * The owner offset goes at byte 4, the group at 8, byte 12 is left 0 and the ACL at 16; the data
   * starts at 20. E.g. owner 28, group 16 and ACL 60 bytes give offsets 20, 48 and 64.
   */
  private static void writeDescriptorOffsets(byte[] header, int ownerSize, int groupSize, int aclSize) {
    int offset = 0;
    offset += 1;
    offset += 1;
    offset += 2;
    var ownerOffsetPosition = offset;
    offset += 4;
    var groupOffsetPosition = offset;
    offset += 4;
    offset += 4;
    var aclOffsetPosition = offset;

    offset += 4;
    // An absent part keeps offset 0 and does not advance the running offset, so the later parts
    // shift forward.
    if (ownerSize > 0) {
      SMBUtil.writeInt4(offset, header, ownerOffsetPosition);
      offset += ownerSize;
    }

    if (groupSize > 0) {
      SMBUtil.writeInt4(offset, header, groupOffsetPosition);
      offset += groupSize;
    }

    if (aclSize > 0) {
      SMBUtil.writeInt4(offset, header, aclOffsetPosition);
    }
  }

  /**
   * The ACL is an 8-byte header plus the concatenated ACEs; its size is known only after the ACEs
   * are serialized.
   */
  private static byte[] serializeAcl(ACE[] aces) {
    var header = createAclHeader(aces.length);
    var aceList = serializeAceList(aces);
    var aclSize = header.length + aceList.length;
    setAclSize(header, aclSize);
    var result = new byte[aclSize];
    var offset = 0;
    offset = copyBytes(result, offset, header);
    offset = copyBytes(result, offset, aceList);
    return result;
  }

  private static byte[] createAclHeader(int aceCount) {
    var header = new byte[8];
    int offset = 0;
    // Byte 0 is set to 2, bytes 2–3 hold the size and bytes 4–5 the ACE count; the 8 written as
    // size is overwritten by setAclSize, e.g. two 20-byte ACEs give 48.
    header[offset] = 2;
    offset += 2;
    SMBUtil.writeInt2(header.length, header, offset);
    offset += 2;
    SMBUtil.writeInt2(aceCount, header, offset);
    return header;
  }

  private static void setAclSize(byte[] header, int aclSize) {
    SMBUtil.writeInt2(aclSize, header, 2);
  }

  private static byte[] serializeAceList(ACE[] aces) {
    var serializedAces = new ArrayList<byte[]>();
    int aceListSize = 0;
    for (var ace : aces) {
      var serialized = serializeAce(ace);
      serializedAces.add(serialized);
      aceListSize += serialized.length;
    }

    var aceList = new byte[aceListSize];
    var offset = 0;
    for (var serializedAce : serializedAces) {
      offset = copyBytes(aceList, offset, serializedAce);
    }
    return aceList;
  }

  /**
   * Each ACE is an 8-byte header followed by its SID, and the size field covers both.
   */
  private static byte[] serializeAce(ACE ace) {
    var aceHeader = createAceHeader(ace);
    var aceSid = ace.getSID().toByteArray();
    var aceSize = aceHeader.length + aceSid.length;
    setAceSize(aceHeader, aceSize);
    var result = new byte[aceSize];
    var offset = 0;
    offset = copyBytes(result, offset, aceHeader);
    offset = copyBytes(result, offset, aceSid);
    return result;
  }

  private static byte[] createAceHeader(ACE ace) {
    byte[] header = new byte[8];
    int offset = 0;
    // Byte 0 is 0 for an allow entry and 1 otherwise, byte 1 holds the flags and bytes 4–7 the
    // access mask.
    header[offset++] = ace.isAllow() ? (byte)0 : (byte)1;
    header[offset++] = (byte)ace.getFlags();
    offset += 2; // ACE size, written by setAceSize
    SMBUtil.writeInt4(ace.getAccessMask(), header, offset);
    return header;
  }

  private static void setAceSize(byte[] aceHeader, int aceSize) {
    SMBUtil.writeInt2(aceSize, aceHeader, 2);
  }
  
  /**
   * Returns the offset just past the copied bytes, so calls can be chained to lay parts end to
   * end.
   */
  private static int copyBytes(byte[] destination, int offset, byte[] source) {
    System.arraycopy(source, 0, destination, offset, source.length);
    return offset + source.length;
  }
}
