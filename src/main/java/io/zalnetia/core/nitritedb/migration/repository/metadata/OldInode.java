/*
 * Keeps one inode's number, its optional AES secret key, a link counter and a set of data-object
 * metadata, and converts the number and key to and from a two-element JSON array. The array always
 * holds the inode at position 0, then the encoded key or a JSON null at position 1. The link count
 * and the metadata are never written to it, so an instance read back from JSON starts at one link
 * with no objects. The metadata map uses each entry as both key and value, so a lookup with an
 * equal probe returns the stored instance.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.AesEncryption;
import io.zalnetia.ReasonFailureException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.SecretKey;

public final class OldInode {
    public static final int SERIALIZATION_VERSION = 0;

    private long inode;
    private SecretKey key;
    private AtomicLong nLinks;
    private Map<OldDataObjectMetadata, OldDataObjectMetadata> allDataObjectsMetadata;

    public OldInode(final long inode) {
        this.inode = inode;
    }

    public OldInode(final long inode, final SecretKey key) {
        this.inode = inode;
        this.key = key;
        this.nLinks = new AtomicLong(1);
        this.allDataObjectsMetadata = new ConcurrentHashMap<>();
    }

    /**
     * Read side of serializeToJsonDB: build must see exactly the two elements that method writes,
     * in the same order.
     */
    OldInode(final ArrayNode in) throws ReasonFailureException {
        // WARNING: Needs to be synchronized with getFields
        this.nLinks = new AtomicLong(1);
        this.allDataObjectsMetadata = new ConcurrentHashMap<>();
        build(in);
    }

    public long getInode() {
        return inode;
    }

    public SecretKey getSecretKey() {
        return key;
    }

    public void setKey(final SecretKey key) {
        this.key = key;
    }

    public void nLinksIncrement() {
        nLinks.incrementAndGet();
    }

    public long nLinksDecrementAndGet() {
        return nLinks.decrementAndGet();
    }

    public long getNLinks() {
        return nLinks.get();
    }

    public void setNLinks(final long nLinks) {
        this.nLinks.set(nLinks);
    }

    /**
     * Builds a probe from the inode and index and returns the stored entry equal to it, or null if
     * none is held.
     */
    public OldDataObjectMetadata getDataObjectMetadata(final long inode, final short dataObjectIndex) {
        return allDataObjectsMetadata.get(new OldDataObjectMetadata(inode, dataObjectIndex));
    }

    public Map<OldDataObjectMetadata, OldDataObjectMetadata> getAllDataObjectsMetadata() {
        return allDataObjectsMetadata;
    }

    public void resetAllDataObjectsMetadata(final Collection<OldDataObjectMetadata> allDataObjectsMetadata) {
        this.allDataObjectsMetadata.clear();
        for (final OldDataObjectMetadata dataObjectMetadata : allDataObjectsMetadata) {
            this.allDataObjectsMetadata.put(dataObjectMetadata, dataObjectMetadata);
        }
    }

    /**
     * Returns the instance actually held after the call: the new one if it was absent, otherwise
     * the earlier stored one, which callers should use from then on.
     */
    public OldDataObjectMetadata putIfAbsent(final OldDataObjectMetadata dataObjectMetadata) {
        final OldDataObjectMetadata existing = allDataObjectsMetadata.putIfAbsent(dataObjectMetadata, dataObjectMetadata);
        return existing == null ? dataObjectMetadata : existing;
    }

    public void removeDataObjectMetadata(final OldDataObjectMetadata dataObjectMetadata) {
        allDataObjectsMetadata.remove(dataObjectMetadata);
    }

    /**
     * Equality and hash use only the inode number, so two instances with different keys, link
     * counts or objects still compare equal.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(inode);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof OldInode inode1) {
            return inode == inode1.inode;
        }
        return false;
    }

    public void serializeToJsonDB(JsonGenerator out) throws IOException {
        out.writeStartArray();
        out.writeNumber(inode);
        if (key == null) {
            out.writeNull();
        } else {
            out.writeString(AesEncryption.encodeKey(key));
        }
        out.writeEndArray();
    }

    /**
     * asLong(-1) yields -1 for a missing or non-numeric first element, so -1 is rejected as an
     * inode. A null second element leaves the key unset, while text that does not decode to a key
     * fails.
     */
    private void build(final ArrayNode rootArray) throws ReasonFailureException {
        int pos = 0;
        if (rootArray.size() != 2) {
            throw new ReasonFailureException();
        }
        this.inode = rootArray.get(pos++).asLong(-1);
        if (this.inode == -1) {
            throw new ReasonFailureException();
        }
        final JsonNode currentnode = rootArray.get(pos++);
        if (!currentnode.isNull()) {
            this.key = AesEncryption.aesKeyFromString(currentnode.textValue());
            if (this.key == null) {
                throw new ReasonFailureException();
            }
        }
    }

    /**
     * Names match the array positions that build and serializeToJsonDB use: inode first, key
     * second.
     */
    public static String[] getFields() {
        return new String[] { "inode", "key" };
    }

    @Override
    public String toString() {
        if (key != null) {
            return "OldInode [inode=" + inode + ", key=" + AesEncryption.encodeKey(key) + ", objects=" + allDataObjectsMetadata.size() + "]";
        } else {
            return "OldInode [inode=" + inode + ", objects=" + allDataObjectsMetadata.size() + "]";
        }

    }
}
