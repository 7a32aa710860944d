/*
 * Pairs an inode number with a Nitrite id and maps the pair to and from a two-field Nitrite
 * document, keyed by the names "inode" and "nitriteId". toNewPair turns the pair into a CacheValue
 * that holds the id as a long.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;

import java.util.Objects;

public class OldInodeNitriteIdPair {

    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.InodeNitriteIdPair";

    public static final NitriteDocumentConverter<OldInodeNitriteIdPair> DOC_CONVERTER =
            new DocConverter();

    public static final String INDEX_KEY_FIELD_NAME = "inode";
    public static final Class<Long> INDEX_KEY_TYPE = Long.class;

    private long inode;
    private NitriteId nitriteId;

    public OldInodeNitriteIdPair() {
    }

    /**
     * The id must be non-null here because toNewPair and toString dereference it.
     */
    public OldInodeNitriteIdPair(final long inode, final NitriteId nitriteId) {
        this.inode = inode;
        this.nitriteId = Objects.requireNonNull(nitriteId);
    }

    public long getInode() {
        return inode;
    }

    public NitriteId getNitriteId() {
        return nitriteId;
    }

    public CacheValue toNewPair() {
        // The id is stored as a number in the resulting pair.
        return new CacheValue(inode, nitriteId.asLong());
    }

    @Override
    public int hashCode() {
        return Objects.hash(inode, nitriteId);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OldInodeNitriteIdPair other) {
            return this.inode == other.inode && Objects.equals(this.nitriteId, other.nitriteId);
        }
        return false;
    }

    @Override
    public String toString() {
        return "OldInodeNitriteIdPair{" + "inode=" + inode + ", nitriteId=" + nitriteId.asString() + '}';
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldInodeNitriteIdPair> {

        private enum DBField {
            INODE("inode"),
            NITRITE_ID("nitriteId");

            static final int NUM_FIELDS = DBField.values().length;

            private final String key;

            DBField(String key) {
                this.key = Objects.requireNonNull(key);
            }

            String asString() {
                return key;
            }
        }

        /**
         * The stored inode must unbox as a long, so a missing field or one of another type makes
         * this throw instead of returning a pair. The id field must hold a NitriteId object.
         */
        @Override
        public OldInodeNitriteIdPair fromDocument(NitriteDocument document) {
            return new OldInodeNitriteIdPair(
                    (long) document.get(DBField.INODE.asString()), (NitriteId) document.get(DBField.NITRITE_ID.asString()));
        }

        @Override
        public NitriteDocument toDocument(OldInodeNitriteIdPair object) {
            // The document is created with the number of enum constants, which matches the two
            // fields put below.
            var document = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            document.put(DBField.INODE.asString(), object.inode);
            document.put(DBField.NITRITE_ID.asString(), object.nitriteId);
            return document;
        }
    }
}
