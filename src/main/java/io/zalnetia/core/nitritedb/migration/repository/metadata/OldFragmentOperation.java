/*
 * Records one operation applied to a fragment: its key, file path, operation type, cloud version
 * and put time. The nested DocConverter converts it to and from a NitriteDocument, storing the
 * operation type as its lowercase string. toNewOperation maps the record to the newer
 * FragmentOperation, adding the fragment type the caller supplies.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.util.Objects;

/**
 *
 * This object keep track of the last operations
 * that has been performed on the fragment objects
 *
 *
 */
public final class OldFragmentOperation {

    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.FragmentOperation";
    public static final NitriteDocumentConverter<OldFragmentOperation> DOC_CONVERTER = new DocConverter();
    public static final String INDEX_KEY_FIELD_NAME = "key";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final String key;
    private final String path;
    private final OldFragmentOperationType opType;
    private final long cloudVersion;
    private final long putTime;

    /**
     * Key, path and type are required, so a document lacking any of them, or naming an unknown
     * type, fails here with NullPointerException.
     */
    private OldFragmentOperation(String fragmentKey, String filePath, OldFragmentOperationType op, long ver, long time) {
        key = Objects.requireNonNull(fragmentKey);
        path = Objects.requireNonNull(filePath);
        opType = Objects.requireNonNull(op);
        cloudVersion = ver;
        putTime = time;
    }

    public FragmentOperation toNewOperation(FragmentType type) {
        // The operation type is translated through OldFragmentOperationType, and the last
        // constructor argument is passed as null.
        return new FragmentOperation(key, path, opType.toNewOpType(), cloudVersion, putTime, type, null);
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public OldFragmentOperationType getOperationType() {
        return opType;
    }

    public long getCloudVersion() {
        return cloudVersion;
    }

    public long getPutTime() {
        return putTime;
    }

    @Override
    public String toString() {
        return "OldFragmentOperation{" +
               "key='" + key + '\'' +
               ", path='" + path + '\'' +
               ", operationType=" + opType.asString() +
               ", cloudVersion=" + cloudVersion +
               ", putTime=" + putTime +
               '}';
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldFragmentOperation> {

        @Override
        public OldFragmentOperation fromDocument(final NitriteDocument document) {
            // The type string goes through fromString, which ignores case and returns null when
            // nothing matches. The Long casts are unboxed, so a null cloud version or put time
            // throws NullPointerException.
            return new OldFragmentOperation(
                    (String) document.get(DBField.KEY.asString()),
                    (String) document.get(DBField.PATH.asString()),
                OldFragmentOperationType.fromString((String) document.get(DBField.OPERATION_TYPE.asString())),
                    (Long) document.get(DBField.CLOUD_VERSION.asString()),
                    (Long) document.get(DBField.PUT_TIME.asString())
            );
        }

        @Override
        public NitriteDocument toDocument(final OldFragmentOperation object) {
            final NitriteDocument doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.KEY.asString(), object.key);
            doc.put(DBField.PATH.asString(), object.path);
            // The type is stored by its string value, the form fromString reads back.
            doc.put(DBField.OPERATION_TYPE.asString(), object.opType.asString());
            doc.put(DBField.CLOUD_VERSION.asString(), object.cloudVersion);
            doc.put(DBField.PUT_TIME.asString(), object.putTime);
            return doc;
        }

        /**
         * Document field names; both converter methods look fields up by these, so they must stay
         * equal to the names in stored documents.
         */
        private enum DBField {
            KEY("key"),
            PATH("1"),
            OPERATION_TYPE("2"),
            CLOUD_VERSION("3"),
            PUT_TIME("4");

            private final String key;

            /**
             * Five, passed to newNitriteDocument when a document is built.
             */
            static final int NUM_FIELDS = DBField.values().length;

            DBField(final String key) {
                this.key = Objects.requireNonNull(key);
            }

            String asString() {
                return this.key;
            }
        }
    }

}
