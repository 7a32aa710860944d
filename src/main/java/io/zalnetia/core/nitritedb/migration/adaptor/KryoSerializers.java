/*
 * Registers fixed Kryo serializers for the two Nitrite types: NitriteDocument under id 15, written
 * with Kryo's map serializer, and NitriteId under id 16, written as its string form. Kryo writes a
 * registered class by its id, so these ids and encodings must stay unchanged for stored bytes to
 * read back.
 */
package io.zalnetia.core.nitritedb.migration.adaptor;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.MapSerializer;

import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

/**
 * Kryo serializers for Nitrite types.
 */
final class KryoSerializers {
    private KryoSerializers() {
    }

    static void registerDocumentSerializer(Kryo kryo) {
        kryo.register(NitriteDocument.class, NITRITE_DOCUMENT_SERIALIZER, NITRITE_DOCUMENT_TYPE_ID);
    }

    static void registerIdSerializer(Kryo kryo) {
        kryo.register(NitriteId.class, NITRITE_ID_SERIALIZER, NITRITE_ID_TYPE_ID);
    }

    /**
     * Kryo registration id of {@link NitriteDocument}.
     */
    private static final int NITRITE_DOCUMENT_TYPE_ID = 15;

    /**
     * Serializes a {@link NitriteDocument} as a map.
     */
    private static final MapSerializer<NitriteDocument> NITRITE_DOCUMENT_SERIALIZER = new MapSerializer<>() {
        @Override
        protected NitriteDocument create(Kryo kryo, Input input, Class<? extends NitriteDocument> type, int size) {
            // Presizes the new document to the entry count read from the input; MapSerializer then
            // fills it with the entries.
            return NitriteDocument.newNitriteDocument(size);
        }
    };

    /**
     * Kryo registration id of {@link NitriteId}.
     */
    private static final int NITRITE_ID_TYPE_ID = 16;

    /**
     * Serializes a {@link NitriteId} as its string form.
     */
    private static final Serializer<NitriteId> NITRITE_ID_SERIALIZER = new Serializer<>() {
        @Override
        public void write(Kryo kryo, Output output, NitriteId nitriteId) {
            kryo.writeObject(output, nitriteId.asString());
        }

        @Override
        public NitriteId read(Kryo kryo, Input input, Class<? extends NitriteId> aClass) {
            // Reads back the string that write produced and wraps it, so a round trip keeps the
            // id's string form.
            final String nitriteIdValue = kryo.readObject(input, String.class);
            return new NitriteId(nitriteIdValue);
        }
    };

}
