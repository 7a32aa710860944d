/*
 * Holds, for one inode, a namespace id and a Long-keyed map of OldSyncedFileData read from the
 * older database, and converts it to and from NitriteDocument. DOC_CONVERTER writes the inode
 * under the index field name and the namespace id under a short key. It wraps the version map in a
 * nested document under its own sub-field, and fromDocument reads back the same layout. The
 * DBField keys must therefore match on both sides, while INDEX_KEY_FIELD_NAME and INDEX_KEY_TYPE
 * describe the index a store can build on the inode.
 */
package io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains OracleNodeVersion data for a specific inode.
 */
public final class OldOracleNode {

    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.OracleNode";

    public static final NitriteDocumentConverter<OldOracleNode> DOC_CONVERTER =
            new DocConverter();

    /**
     * Serves both as the document key of the inode and as the index field, so lookups by inode use
     * the key the converter writes.
     */
    public static final String INDEX_KEY_FIELD_NAME = "inode";
    public static final Class<Long> INDEX_KEY_TYPE = Long.class;

    private final long inode;
    private final String nsId;
    private final Map<Long, OldSyncedFileData> nodeVersions;

    public OldOracleNode(long inode, String nsId) {
        this.inode = inode;
        this.nsId = nsId;
        // Starts with an empty mutable map that getNodeVersions hands out directly, so callers
        // fill it in place.
        this.nodeVersions = new HashMap<>();
    }

    /**
     * Keeps the given map as is, without copying; only the converter calls this.
     */
    private OldOracleNode(long inode, String nsId, Map<Long, OldSyncedFileData> nodeVersions) {
        this.inode = inode;
        this.nsId = nsId;
        this.nodeVersions = nodeVersions;
    }

    public long getInode() {
        return inode;
    }

    public String getNsId() {
        return nsId;
    }

    public Map<Long, OldSyncedFileData> getNodeVersions() {
        return nodeVersions;
    }

    @Override
    public String toString() {
        return "[" + "inode=" + inode + ", nsID=" + nsId + ", nodeVersions=" + nodeVersions + "]";
    }

    /**
     * Maps each stored field to its document key; NODE_VERSIONS also names the key inside its
     * nested document.
     */
    private enum DBField {
        INODE(INDEX_KEY_FIELD_NAME),
        NAMESPACE_ID("1"),
        NODE_VERSIONS("2", "nodeVersionsDoc");

        /**
         * The number of values in this enumeration.
         */
        static final int NUM_FIELDS = values().length;

        private final String key;
        private final String subField;

        DBField(String key) {
            this(key, null);
        }

        DBField(String key, String subField) {
            this.key = Objects.requireNonNull(key);
            this.subField = subField;
        }

        /**
         * Returns DB field as a {@link String key}.
         *
         * @return {@link String key} of this field
         */
        public String asString() {
            return key;
        }

        /**
         * Only NODE_VERSIONS has a sub-field; calling this on INODE or NAMESPACE_ID throws
         * NullPointerException with the message built below, which names the field.
         */
        public String getSubField() {
            return Objects.requireNonNull(subField, this::getSubFieldErrorMessage);
        }

        private String getSubFieldErrorMessage() {
            return "nitrite DB field '%s' has no sub-field".formatted(this);
        }
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldOracleNode> {

        @Override
        @SuppressWarnings("unchecked")
        public OldOracleNode fromDocument(NitriteDocument document) {
            // A missing nested versions document gives a NullPointerException, and a stored inode
            // that is not a Long gives a ClassCastException, since the cast to long unboxes it.
            // The map cast is unchecked, so wrong entry types surface only when the entries are
            // used.
            final NitriteDocument nodeVersions
                    = (NitriteDocument) document.get(DBField.NODE_VERSIONS.asString());
            return new OldOracleNode(
                    (long) document.get(DBField.INODE.asString()),
                    (String) document.get(DBField.NAMESPACE_ID.asString()),
                    (Map<Long, OldSyncedFileData>)
                            nodeVersions.get(DBField.NODE_VERSIONS.getSubField())
            );
        }

        @Override
        public NitriteDocument toDocument(OldOracleNode oracleNode) {
            // The nested document is sized for its one sub-field, while the outer one is sized
            // with NUM_FIELDS, which is 3.
            final NitriteDocument versionsDoc = NitriteDocument.newNitriteDocument(1);
            versionsDoc.put(DBField.NODE_VERSIONS.getSubField(), oracleNode.nodeVersions);

            final NitriteDocument document =
                    NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            document.put(DBField.INODE.asString(), oracleNode.inode);
            document.put(DBField.NAMESPACE_ID.asString(), oracleNode.nsId);
            document.put(DBField.NODE_VERSIONS.asString(), versionsDoc);
            return document;
        }
    }
}
