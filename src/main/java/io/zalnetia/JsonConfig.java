/*
 * Holds one shared Jackson ObjectMapper, configured once in a static block when the class loads.
 * Null fields are left out. Unknown properties are ignored, but invalid subtypes fail. Dates are
 * written as ISO text rather than numbers. Enums go through toString in both directions, and
 * java.time types are supported.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.zalnetia.client.utils.IsoDateFormat;

public class JsonConfig {
    public static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        // Reading enums by toString matches the writing setting above, so enums written by this
        // mapper read back to the same constants.
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        mapper.setDateFormat(new IsoDateFormat());
        mapper.registerModule(new JavaTimeModule());
    }

}
