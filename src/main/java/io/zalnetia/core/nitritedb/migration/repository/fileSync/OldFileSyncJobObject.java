/*
 * Holds the fields of one old file-sync job and converts it to and from a NitriteDocument. The
 * name, both paths and the creation time are stored as plain values. Config and schedule are
 * stored as Jackson JSON bytes and parsed back into OldJobConfig and the polymorphic
 * OldJobSchedule. The constructor is private and is called only from DocConverter.fromDocument,
 * and the getters feed MigratedJobAndReports when it builds the new job.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Objects;

public final class OldFileSyncJobObject {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.objects.FileSyncJobObject";
    public static final NitriteDocumentConverter<OldFileSyncJobObject> DOC_CONVERTER = new DocConverter();
    public static final String INDEX_KEY_FIELD_NAME = "id";
    public static final Class<String> INDEX_KEY_TYPE = String.class;

    private final String name;
    private final String sourcePath;
    private final String targetDirPath;
    private final OldJobConfig config;
    private final OldJobSchedule schedule;
    private final Instant creationTime;

    /**
     * No argument is null-checked, so nulls pass straight through to the getters.
     */
    private OldFileSyncJobObject(
            String name,
            String sourcePath,
            String targetDirPath,
            OldJobConfig config,
            OldJobSchedule schedule,
            Instant creationTime) {
        this.name = name;
        this.sourcePath = sourcePath;
        this.targetDirPath = targetDirPath;
        this.config = config;
        this.schedule = schedule;
        this.creationTime = creationTime;
    }

    public String getName() {
        return name;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTargetDirPath() {
        return targetDirPath;
    }

    public OldJobConfig getConfig() {
        return config;
    }

    public OldJobSchedule getSchedule() {
        return schedule;
    }

    public Instant getCreationTime() {
        return creationTime;
    }

    private static final class DocConverter implements NitriteDocumentConverter<OldFileSyncJobObject> {
        /**
         * Unknown JSON properties are ignored, so stored config or schedule JSON with fields these
         * classes lack still parses.
         */
        private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        @Override
        public OldFileSyncJobObject fromDocument(NitriteDocument document) {
            // Arguments follow the constructor's order. Each value is cast to its expected type,
            // so a stored value of another type throws ClassCastException. The schedule bytes
            // carry a type property that makes Jackson pick the OldJobSchedule subclass.
            return new OldFileSyncJobObject(
                    (String) document.get(DBField.NAME.asString()),
                    (String) document.get(DBField.SOURCE_PATH.asString()),
                    (String) document.get(DBField.TARGET_DIR_PATH.asString()),
                    fromJson((byte[]) document.get(DBField.CONFIG.asString()), OldJobConfig.class),
                    fromJson((byte[]) document.get(DBField.SCHEDULE.asString()), OldJobSchedule.class),
                    (Instant) document.get(DBField.CREATION_TIME.asString()));
        }

        @Override
        public NitriteDocument toDocument(OldFileSyncJobObject object) {
            // The document is sized by the field count, six, which matches the six puts below.
            var document = NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
            document.put(DBField.NAME.asString(), object.name);
            document.put(DBField.SOURCE_PATH.asString(), object.sourcePath);
            document.put(DBField.TARGET_DIR_PATH.asString(), object.targetDirPath);
            // Config and schedule go through Jackson so that fromDocument can parse them back with
            // the same mapper.
            document.put(DBField.CONFIG.asString(), toJson(object.config));
            document.put(DBField.SCHEDULE.asString(), toJson(object.schedule));
            document.put(DBField.CREATION_TIME.asString(), object.creationTime);
            return document;
        }

        /**
         * This helper is shared by the config and schedule reads, and Jackson's IOException is
         * rethrown as UncheckedIOException with the original as its cause.
         */
        private static <T> T fromJson(byte[] bytes, Class<T> type) {
            try {
                return JSON_MAPPER.readValue(bytes, type);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static <T> byte[] toJson(T value) {
            try {
                return JSON_MAPPER.writeValueAsBytes(value);
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * These strings, not the constant names, are what stored documents hold, so changing a key
         * string breaks reading of existing documents.
         */
        private static enum DBField {

            NAME("nameKey"),
            SOURCE_PATH("4"),
            TARGET_DIR_PATH("5"),
            CONFIG("6"),
            SCHEDULE("7"),
            CREATION_TIME("8");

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
