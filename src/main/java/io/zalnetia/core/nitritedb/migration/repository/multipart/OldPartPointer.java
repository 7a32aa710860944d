package io.zalnetia.core.nitritedb.migration.repository.multipart;

import io.zalnetia.Base64Codec;
import io.zalnetia.SealedKeyRecordLite;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.util.Objects;

public final class OldPartPointer {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.multipart.PartPointer";

    public static final NitriteDocumentConverter<OldPartPointer> DOC_CONVERTER = new DocConverter();

    public static final String INDEX_KEY_FIELD_NAME = "partId";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final String partId;
    private final int partNumber;
    private final long size, date;
    private final byte[] digest;

    private OldPartPointer(String uuid, int partNumber, long size, long date, byte[] digest) {
        this.partId = uuid;
        this.partNumber = partNumber;
        this.size = size;
        this.date = date;
        this.digest = digest;
    }

    public String getNewPartId() {
        return partId;
    }

    /**
     * Arguments go in the order partNumber, date, digest, size, which is not the field order; keep
     * them in step with the SealedKeyRecordLite constructor.
     */
    public SealedKeyRecordLite toNewPart() {
        return new SealedKeyRecordLite(partNumber, date, digest, size);
    }

    @Override
    public String toString() {
        return "OldPartPointer{" +
                "partId='" + partId + '\'' +
                ", partNumber=" + partNumber +
                ", size=" + size +
                ", date=" + date +
                ", digest=" + Base64Codec.encodeBase64(this.digest) +
                '}';
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldPartPointer> {
        @Override
        public OldPartPointer fromDocument(NitriteDocument doc) {
            // The casts assume Integer for partNumber and Long for size and date. A missing number
            // comes back as null and throws NullPointerException on unboxing, and a number stored
            // with another boxed type throws ClassCastException.
            return new OldPartPointer(
                    (String) doc.get(DBField.ID.asString()),
                    (Integer) doc.get(DBField.PART_NUMBER.asString()),
                    (Long) doc.get(DBField.SIZE.asString()),
                    (Long) doc.get(DBField.DATE.asString()),
                    (byte[]) doc.get(DBField.DIGEST.asString())
            );
        }

        @Override
        public NitriteDocument toDocument(OldPartPointer pointer) {
            var doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.ID.asString(), pointer.partId);
            doc.put(DBField.PART_NUMBER.asString(), pointer.partNumber);
            doc.put(DBField.SIZE.asString(), pointer.size);
            doc.put(DBField.DATE.asString(), pointer.date);
            doc.put(DBField.DIGEST.asString(), pointer.digest);
            return doc;
        }

        private enum DBField {
            ID("partId"),
            /**
             * Only the id uses a readable key, the same one as INDEX_KEY_FIELD_NAME; every other
             * field is stored under a short numeric key.
             */
            PART_NUMBER("1"),
            SIZE("2"),
            DATE("3"),
            DIGEST("4");

            static final int NUM_FIELDS = values().length;

            private final String key;

            DBField(String key) {
                this.key = Objects.requireNonNull(key);
            }

            String asString() {
                return key;
            }
        }
    }
}
