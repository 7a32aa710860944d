/*
 * Holds one stored namespace record: its id, four byte arrays and the next inode number, read from
 * and written to a NitriteDocument by the private DocConverter. Every field is final, but the
 * getters return the same array references the record holds, so a caller that writes into an array
 * changes this record. Document keys are readable names listed in DBField, and the id is stored
 * under the key named by INDEX_KEY_FIELD_NAME.
 */
package io.zalnetia.core.nitritedb.migration.repository.namespaces;

import io.zalnetia.Base64Codec;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.util.Objects;

public final class OldNamespaceDBObject {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.NamespaceDBObject";

    public static final NitriteDocumentConverter<OldNamespaceDBObject> DOC_CONVERTER = new DocConverter();

    public static final String INDEX_KEY_FIELD_NAME = "nsUuid";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final String nsUuid;
    private final byte[] encNs, encKey, meta, signature;
    private final long nextInodeNumber;

    private OldNamespaceDBObject(String nsUuid,
                                 byte[] encNs,
                                 byte[] encKey,
                                 byte[] meta,
                                 byte[] signature,
                                 long nextInodeNumber) {
        this.nsUuid = nsUuid;
        this.encNs = encNs;
        this.encKey = encKey;
        this.meta = meta;
        this.signature = signature;
        this.nextInodeNumber = nextInodeNumber;
    }

    public String getNsUuid() {
        return nsUuid;
    }

    public byte[] getEncNs() {
        return encNs;
    }

    public byte[] getEncKey() {
        return encKey;
    }

    public byte[] getMeta() {
        return meta;
    }

    public byte[] getSignature() {
        return signature;
    }

    public long getNextInodeNumber() {
        return nextInodeNumber;
    }

    /**
     * The byte arrays are shown in Base64 so the output stays printable.
     */
    @Override
    public String toString() {
        return "[nsUUID=%s, encodedNS=%s, encodedKey=%s, meta=%s, signature=%s, nextInode=%d]".formatted(nsUuid,
                Base64Codec.encodeBase64(encNs), Base64Codec.encodeBase64(encKey), Base64Codec.encodeBase64(meta),
                Base64Codec.encodeBase64(signature), nextInodeNumber);
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldNamespaceDBObject> {

        @Override
        public OldNamespaceDBObject fromDocument(NitriteDocument doc) {
            // Only nextInode has a fallback, so a document with no value under that key yields 0.
            // The other fields are cast as found, which means a missing array comes through as
            // null.
            return new OldNamespaceDBObject(
                    (String) doc.get(DBField.NS_UUID.asString()),
                    (byte[]) doc.get(DBField.ENCODED_NS.asString()),
                    (byte[]) doc.get(DBField.ENCODED_KEY.asString()),
                    (byte[]) doc.get(DBField.META.asString()),
                    (byte[]) doc.get(DBField.SIGNATURE.asString()),
                    (Long) doc.getOrDefault(DBField.NEXT_INODE.asString(), 0L)
            );
        }

        @Override
        public NitriteDocument toDocument(OldNamespaceDBObject object) {
            // nextInodeNumber is boxed as Long here, the type fromDocument casts it back to, so a
            // written record reads back unchanged.
            var doc = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            doc.put(DBField.NS_UUID.asString(), object.nsUuid);
            doc.put(DBField.ENCODED_NS.asString(), object.encNs);
            doc.put(DBField.ENCODED_KEY.asString(), object.encKey);
            doc.put(DBField.META.asString(), object.meta);
            doc.put(DBField.SIGNATURE.asString(), object.signature);
            doc.put(DBField.NEXT_INODE.asString(), object.nextInodeNumber);
            return doc;
        }

        private enum DBField {
            NS_UUID("nsUuid"),
            ENCODED_NS("encNs"),
            ENCODED_KEY("encKey"),
            META("meta"),
            SIGNATURE("sig"),
            NEXT_INODE("nextInode");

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
