package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 *
 * This class represent an item of the nitrite db, a fragment
 *
 */
public final class OldFragmentDBObject {

    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.Fragment";
    public static final NitriteDocumentConverter<OldFragmentDBObject> DOC_CONVERTER = new DocConverter();
    public static final String INDEX_KEY_FIELD_NAME = "key";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final String key;
    private final long cloudVersion;
    private final long writeProof;
    private final String parentKey;
    private final List<String> childKeys;
    private final long namespaceSize;
    private final long versioningSize;

    private OldFragmentDBObject(
        String key,
        long cloudVersion,
        long writeProof,
        String parentKey,
        List<String> childKeys,
        long nsSize,
        long versioningSize
    ) {
        // The key is required; a null child-key list becomes an empty list, so getChildKeys never
        // returns null.
        this.key = Objects.requireNonNull(key);
        this.cloudVersion = cloudVersion;
        this.writeProof = writeProof;
        this.parentKey = parentKey;
        this.childKeys = (childKeys != null) ? childKeys : new ArrayList<>();
        this.namespaceSize = nsSize;
        this.versioningSize = versioningSize;
    }

    public String getKey() {
        return key;
    }

    public long getCloudVersion() {
        return cloudVersion;
    }

    public long getWriteProof() {
        return writeProof;
    }

    public String getParentKey() {
        return this.parentKey;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getChildKeys() {
        return this.childKeys;
    }

    public long getNamespaceSize() {
        return namespaceSize;
    }

    public long getVersioningSize() {
        return versioningSize;
    }

    @Override
    public String toString() {
        return "OldFragmentDBObject{" +
               "key='" + key + '\'' +
               ", cloudVersion=" + cloudVersion +
               ", writeProof=" + writeProof +
               ", parentKey='" + parentKey + '\'' +
               ", childKeys=" + childKeys +
               ", namespaceSize=" + namespaceSize +
               ", versioningSize=" + versioningSize +
               '}';
    }

    /**
     * Its single instance is held in DOC_CONVERTER.
     */
    private static final class DocConverter implements NitriteDocumentConverter<OldFragmentDBObject> {

        private DocConverter() {
            // defined to avoid instantiation of this class
        }

        @Override
        public OldFragmentDBObject fromDocument(final NitriteDocument document) {
            // The child keys sit in a nested document under the sub-field "listDoc". When the
            // nested document or its entry is missing, the constructor receives null and
            // substitutes an empty list.
            final NitriteDocument childKeysListDoc = (NitriteDocument) document.get(DBField.CHILD_KEYS.asString());
            // The numeric fields are cast to Long and unboxed into long parameters, so a null
            // value for any of them throws NullPointerException. A null key fails in the
            // constructor.
            return new OldFragmentDBObject(
                    (String) document.get(DBField.KEY.asString()),
                    (Long) document.get(DBField.CLOUD_VERSION.asString()),
                    (Long) document.get(DBField.WRITE_PROOF.asString()),
                    (String) document.getOrDefault(DBField.PARENT_KEY.asString(), null),
                childKeysListDoc == null ? null : (List) childKeysListDoc.getOrDefault(DBField.CHILD_KEYS.getSubField(), null),
                    (Long) document.get(DBField.NAMESPACE_SIZE.asString()),
                    (Long) document.get(DBField.VERSIONING_SIZE.asString())
            );

        }

        @Override
        public NitriteDocument toDocument(final OldFragmentDBObject object) {
            // the child keys sub-document is only added when there are child keys
            NitriteDocument childKeysListDoc = null;
            // An empty list writes no sub-document, which fromDocument reads back as an empty
            // list, so empty and absent child keys round-trip the same way. A non-empty list is
            // copied into a fresh ArrayList before it is stored.
            if (!object.childKeys.isEmpty()) {
                childKeysListDoc = NitriteDocument.newNitriteDocument(1);
                childKeysListDoc.put(DBField.CHILD_KEYS.getSubField(), new ArrayList<>(object.childKeys));
            }

            final NitriteDocument doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.KEY.asString(), object.key);
            doc.put(DBField.CLOUD_VERSION.asString(), object.cloudVersion);
            doc.put(DBField.WRITE_PROOF.asString(), object.writeProof);
            // The parent key is written even when it is null.
            doc.put(DBField.PARENT_KEY.asString(), object.parentKey);
            if (childKeysListDoc != null) {
                doc.put(DBField.CHILD_KEYS.asString(), childKeysListDoc);
            }
            doc.put(DBField.NAMESPACE_SIZE.asString(), object.namespaceSize);
            doc.put(DBField.VERSIONING_SIZE.asString(), object.versioningSize);
            return doc;
        }

        /**
         * Both converter methods look fields up by these names, so a changed name no longer
         * matches documents written with the old one.
         */
        private enum DBField {
            KEY("key"),
            CLOUD_VERSION("3"),
            WRITE_PROOF("4"),
            PARENT_KEY("5"),
            CHILD_KEYS("6", "listDoc"),
            NAMESPACE_SIZE("8"),
            VERSIONING_SIZE("9");

            private final String key;
            private final String subField;

            /**
             * Seven, passed to newNitriteDocument when a record document is built.
             */
            static final int NUM_FIELDS = DBField.values().length;

            /**
             * Constructor for a field that cannot have sub-fields
             * @param key   The key name
             */
            DBField(final String key) {
                this(key, null);
            }

            /**
             * Constructor for a field that can have sub-field(s)
             * @param key       The name of the key field
             * @param subField  The name of the first sub-field
             */
            DBField(final String key, final String subField) {
                this.key = Objects.requireNonNull(key);
                this.subField = subField;
            }

            public String asString() {
                return this.key;
            }

            /**
             * Return the name of the field's first sub-field
             * @return  The name of the first sub-field
             */
            public String getSubField() {
                // Only CHILD_KEYS has a sub-field. Calling this on any other constant throws
                // NullPointerException with a message naming the constant, for example "nitrite DB
                // field 'KEY' has no sub-field".
                return Objects.requireNonNull(subField, this::getSubFieldErrorMessage);
            }

            private String getSubFieldErrorMessage() {
                return "nitrite DB field '%s' has no sub-field".formatted(this);
            }
        }
    }
}
