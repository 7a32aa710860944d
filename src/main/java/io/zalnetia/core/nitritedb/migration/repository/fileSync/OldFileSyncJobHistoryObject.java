package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

public final class OldFileSyncJobHistoryObject {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.FileSyncJobHistoryObject";
    public static final NitriteDocumentConverter<OldFileSyncJobHistoryObject> DOC_CONVERTER = new DocConverter();
    public static final String INDEX_KEY_FIELD_NAME = "id";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final OldJobHistory history;

    public OldFileSyncJobHistoryObject(OldJobHistory history) {
        this.history = history;
    }

    public OldJobHistory getHistory() {
        return history;
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldFileSyncJobHistoryObject> {
        /**
         * Unknown JSON properties are skipped instead of failing the read, so stored history with
         * extra fields still parses. The mapper is configured once, before its first use, and then
         * shared by every call.
         */
        private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        @Override
        public OldFileSyncJobHistoryObject fromDocument(NitriteDocument document) {
            // The stored value must be a byte array, and a value of any other type fails the cast
            // with ClassCastException.
            return new OldFileSyncJobHistoryObject(
                    historyFromJson((byte[]) document.get(DBField.HISTORY.asString())));
        }

        @Override
        public NitriteDocument toDocument(OldFileSyncJobHistoryObject object) {
            // NUM_FIELDS is the enum's constant count, one here, which matches the single put
            // below.
            var document = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            document.put(DBField.HISTORY.asString(), historyToJson(object.history));
            return document;
        }

        private static OldJobHistory historyFromJson(byte[] bytes) {
            try {
                return JSON_MAPPER.readValue(bytes, OldJobHistory.class);
            } catch (IOException e) {
                // Rethrown unchecked, with the IOException kept as the cause.
                throw new UncheckedIOException(e);
            }
        }

        private static byte[] historyToJson(OldJobHistory history) {
            try {
                return JSON_MAPPER.writeValueAsBytes(history);
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static enum DBField {

            /**
             * This string is the key that documents hold for the history bytes, so changing it
             * stops existing documents from being read.
             */
            HISTORY("2");

            static final int NUM_FIELDS = values().length;

            private final String key;

            DBField(String keyValue) {
                this.key = Objects.requireNonNull(keyValue);
            }

            public String asString() {
                return key;
            }
        }
    }
}
