/*
 * Lazily builds one Jackson ObjectMapper under the class lock and hands that same instance to
 * JAX-RS for every type through getContext. The mapper omits null properties, tolerates unknown
 * fields and subtypes, writes dates as ISO text and reads and writes enums through toString.
 * setDateFormat and forType read the static field directly, so getObjectMapper must run first;
 * until then forType returns null.
 */
package io.zalnetia.client.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.ws.rs.ext.ContextResolver;

import java.text.DateFormat;

@SuppressWarnings("rawtypes")
public class JsonMapperProvider implements ContextResolver {
    private static ObjectMapper objectMapper;

    public synchronized static ObjectMapper getObjectMapper() {
        // The configuration below runs once; later calls return the already configured instance.
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
            objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            // Enabling toString for both writing and reading keeps enum values symmetric across a
            // round trip.
            objectMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
            objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
            objectMapper.setDateFormat(new IsoDateFormat());
            // IsoDateFormat covers java.util.Date, while JavaTimeModule is needed for java.time
            // types.
            objectMapper.registerModule(new JavaTimeModule());

        }
        return objectMapper;
    }

    /**
     * Replaces the format on the shared mapper, so the change affects every caller, not just this
     * provider.
     */
    public void setDateFormat(DateFormat dateFormat) {
        objectMapper.setDateFormat(dateFormat);
    }

    public ObjectMapper forType(Class<?> type) {
        return objectMapper;
    }

    @Override
    public Object getContext(Class type) {
        return forType(type);
    }

}
