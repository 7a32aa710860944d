package io.zalnetia.core.nitritedb.migration.repository.multipart;

import io.zalnetia.MultipartUploadMetadata;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class OldUploadPointer {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.multipart.UploadPointer";

    public static final NitriteDocumentConverter<OldUploadPointer> DOC_CONVERTER = new DocConverter();

    public static final String INDEX_KEY_FIELD_NAME = "uploadId";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final String uploadId;
    private final long date;
    private final String path;
    private final Map<Integer, Long> offsets;
    private final List<Integer> uploading;
    private final boolean completed;

    private OldUploadPointer(String uploadId, long date, String path, Map<Integer, Long> offsets, List<Integer> uploading, boolean completed) {
        this.uploadId = uploadId;
        this.date = date;
        this.path = path;
        this.offsets = offsets;
        this.uploading = uploading;
        this.completed = completed;
    }

    public String getNewUploadId() {
        return uploadId;
    }

    /**
     * Copies the offsets map into a new ConcurrentHashMap and the uploading list into a concurrent
     * set. The set drops duplicate part numbers and order, so [2, 2, 5] becomes {2, 5}. A null key
     * or value in either collection throws NullPointerException, because ConcurrentHashMap rejects
     * nulls. The last four arguments are fixed at false, false, null and null.
     */
    public MultipartUploadMetadata toNewUpload() {
        Set<Integer> up = ConcurrentHashMap.newKeySet();
        up.addAll(uploading);

        return new MultipartUploadMetadata(date, path, new ConcurrentHashMap<>(offsets), up, completed, false, false, null, null);
    }

    @Override
    public String toString() {
        return "OldUploadPointer{" +
                "uploadId='" + uploadId + '\'' +
                ", date=" + date +
                ", path='" + path + '\'' +
                ", offsets=" + offsets +
                ", uploading=" + uploading +
                ", completed=" + completed +
                '}';
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldUploadPointer> {

        @SuppressWarnings("unchecked")
        @Override
        public OldUploadPointer fromDocument(NitriteDocument doc) {
            // Both nested documents must be present; a missing one is null here, and the get that
            // follows throws NullPointerException.
            var offsets = (NitriteDocument) doc.get(DBField.OFFSETS.asString());
            var uploading = (NitriteDocument) doc.get(DBField.UPLOADING.asString());

            // The Map and List casts are unchecked, so wrong element types surface only later,
            // when an element is read. A missing date or completed value fails on unboxing.
            return new OldUploadPointer(
                    (String) doc.get(DBField.ID.asString()),
                    (Long) doc.get(DBField.DATE.asString()),
                    (String) doc.get(DBField.PATH.asString()),
                    (Map<Integer, Long>) offsets.get(DBField.OFFSETS.getSubField()),
                    (List<Integer>) uploading.get(DBField.UPLOADING.getSubField()),
                    (Boolean) doc.get(DBField.COMPLETED.asString())
            );
        }

        @Override
        public NitriteDocument toDocument(OldUploadPointer pointer) {
            var offsets = NitriteDocument.newNitriteDocument(1);
            offsets.put(DBField.OFFSETS.getSubField(), pointer.offsets);

            var uploading = NitriteDocument.newNitriteDocument(1);
            uploading.put(DBField.UPLOADING.getSubField(), pointer.uploading);

            var doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.ID.asString(), pointer.uploadId);
            doc.put(DBField.DATE.asString(), pointer.date);
            doc.put(DBField.PATH.asString(), pointer.path);
            doc.put(DBField.OFFSETS.asString(), offsets);
            doc.put(DBField.UPLOADING.asString(), uploading);
            doc.put(DBField.COMPLETED.asString(), pointer.completed);
            return doc;
        }

        private enum DBField {
            ID("uploadId"),
            DATE("1"),
            PATH("2"),
            /**
             * The top-level key and the sub-field key are both "3": the outer document holds a
             * nested document, which holds the map under its own "3".
             */
            OFFSETS("3", "3"),
            UPLOADING("4", "4"),
            COMPLETED("5");

            static final int NUM_FIELDS = values().length;

            private final String key, subField;

            DBField(String key) {
                this(key, null);
            }

            DBField(String key, String subField) {
                this.key = Objects.requireNonNull(key);
                this.subField = subField;
            }

            public String asString() {
                return key;
            }

            /**
             * Fields built with one argument have no sub-field, so calling this on DATE throws
             * NullPointerException with the message "nitrite DB field 'DATE' has no sub-field".
             * The supplier builds that message only when the check fails.
             */
            public String getSubField() {
                return Objects.requireNonNull(subField, this::getSubFieldErrorMessage);
            }

            private String getSubFieldErrorMessage() {
                return "nitrite DB field '%s' has no sub-field".formatted(this);
            }
        }
    }
}
