/*
 * Converts between Java objects and JSON with Jackson, and supplies serializer and deserializer
 * pairs that write java.time values as ISO-8601 strings. The static read and write helpers each
 * build a fresh ObjectMapper, so no mapper settings are shared between calls. They report failure
 * by printing the stack trace and returning null rather than throwing. findNode walks a dotted
 * path through a JsonNode tree, and prettyPrint re-renders a tree with indentation. Each codec
 * class passes its target type to the Jackson base constructor and delegates serialize or
 * deserialize to a public write or read method; where the java.time formatting or parsing can
 * throw DateTimeException, it is rethrown as IOException so Jackson sees an ordinary I/O failure.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.StringTokenizer;

public class JsonUtils {
    /**
     * JSON properties with no matching member in the target type are skipped instead of failing.
     * Because failures also return null, a caller cannot tell a parse error from input that is the
     * JSON literal null.
     */
    public static <T> T readJson(byte[] data, Class<T> type) {
        try {
            return new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(data, type);
        } catch (JsonProcessingException e) {
            // JsonProcessingException extends IOException, so parse and mapping errors land here
            // and the next branch takes only other I/O errors; both fall through to return null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as readJson, but a TypeReference keeps the full generic target, such as a List of a
     * model type, whose element type a Class argument would lose.
     */
    public static <T> T readJsonWithType(byte[] data, TypeReference<T> type) {
        try {
            return new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(data, type);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes with the mapper's default settings, so none of the reader configuration applies;
     * prints the trace and returns null when serialization fails.
     */
    public static String toJson(Object obj) {
        try {
            return new ObjectMapper().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Byte form of toJson, encoded as UTF-8 by Jackson's default; also null on failure.
     */
    public static byte[] toJsonBytes(Object obj) {
        try {
            return new ObjectMapper().writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the node at a dotted path below node, or null when the path is empty or any step is
     * missing. Example: for {"a":{"b":1}} the path "a.b" reads a, then b, and yields the number
     * node 1, while "a.c" returns null at the second step.
     */
    private static JsonNode findNode(String nodeName, JsonNode node) {
        if (nodeName.isEmpty()) {
            return null;
        }

        // we search for a path a, a.b or a.b.c etc.
        StringTokenizer st = new StringTokenizer(nodeName, "\\.");

        JsonNode currentAttribute = node;
        // A path made only of separators, such as ".", yields no token, so the starting node
        // itself is returned.
        while (st.hasMoreTokens()) {
            // go on until there are no more
            String key = st.nextToken();
            // JsonNode.get(String) gives null both for an absent field and for a node that is not
            // an object, such as an array or a plain value, so a step cannot index into an array.
            currentAttribute = currentAttribute.get(key);
            // Stopping at the first missing step is required; the next loop pass would otherwise
            // call get on null.
            if (currentAttribute == null) {
                return null;
            }
        }

        return currentAttribute;
    }

    /**
     * Round-trips the tree through its compact string into plain maps, lists and values, then
     * writes that with the default pretty printer. Any exception, including a null node, yields a
     * fixed apology sentence instead of JSON, so the result is not always parseable.
     */
    public static String prettyPrint(JsonNode node) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Object obj = mapper.readValue(node.toString(), Object.class);

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (Exception e) {
            return "Sorry, pretty print didn't work";
        }
    }

    /**
     * Typed JsonCodecs
     */

    public static final class InstantSerializer extends StdSerializer<Instant> {
        /**
         * The Class handed to the Jackson base constructor tells Jackson which type this codec
         * handles; every codec below does the same.
         */
        public InstantSerializer() {
            super(Instant.class);
        }

        /**
         * Writes the instant as an ISO-8601 UTC string ending in Z; fractional seconds appear only
         * when non-zero, in groups of three digits as needed.
         */
        public void writeInstant(
                Instant timestamp,
                JsonGenerator jgen,
                SerializerProvider __)
            throws IOException
        {
            try {
                jgen.writeString(DateTimeFormatter.ISO_INSTANT.format(timestamp));
            } catch (DateTimeException e) {
                throw new IOException("could not serialize time instant", e);
            }
        }

        @Override
        public void serialize(Instant instant, JsonGenerator jgen, SerializerProvider serializer) throws IOException {
            writeInstant(instant, jgen, serializer);
        }
    }

    public static final class InstantDeserializer extends StdDeserializer<Instant> {
        public InstantDeserializer() {
            super(Instant.class);
        }

        /**
         * Reads the current token's text, so a non-string token such as a number is taken by its
         * textual form and then fails ISO parsing, surfacing as IOException.
         */
        public Instant readInstant(
                JsonParser parser,
                DeserializationContext ctxt) throws IOException
        {
            try {
                return DateTimeFormatter.ISO_INSTANT.parse(parser.getText(), Instant::from);
            } catch (DateTimeException e) {
                throw new IOException("could not deserialize time instant", e);
            }
        }

        @Override
        public Instant deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException, JacksonException {
            return readInstant(jsonParser, ctx);
        }
    }

    public static final class LocalDateTimeSerializer extends StdSerializer<LocalDateTime> {
        public LocalDateTimeSerializer() {
            super(LocalDateTime.class);
        }

        public void writeLocalDateTime(
            LocalDateTime timestamp,
            JsonGenerator jgen,
            SerializerProvider __)
            throws IOException
        {
            try {
                // Writes date and time joined by T with no offset or zone; seconds are always
                // written for a LocalDateTime and the fraction only when non-zero.
                jgen.writeString(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(timestamp));
            } catch (DateTimeException e) {
                throw new IOException("could not serialize local-date-time", e);
            }
        }

        @Override
        public void serialize(LocalDateTime localDateTime, JsonGenerator jgen, SerializerProvider serializer) throws IOException {
            writeLocalDateTime(localDateTime, jgen, serializer);
        }
    }

    public static final class LocalDateTimeDeserializer extends StdDeserializer<LocalDateTime> {
        public LocalDateTimeDeserializer() {
            super(LocalDateTime.class);
        }

        public LocalDateTime readLocalDateTime(
            JsonParser parser,
            DeserializationContext ctxt) throws IOException
        {
            try {
                // Seconds and fraction are optional when parsing, so a value whose time part is
                // 10:15 is read with seconds zero.
                return DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(parser.getText(), LocalDateTime::from);
            } catch (DateTimeException e) {
                throw new IOException("could not deserialize local-date-time", e);
            }
        }

        @Override
        public LocalDateTime deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException, JacksonException {
            return readLocalDateTime(jsonParser, ctx);
        }
    }

    public static final class LocalTimeSerializer extends StdSerializer<LocalTime> {
        public LocalTimeSerializer() {
            super(LocalTime.class);
        }

        public void writeLocalTime(
            LocalTime timestamp,
            JsonGenerator jgen,
            SerializerProvider __)
            throws IOException
        {
            try {
                // Uses the same time layout as the local-date-time codec, so 10:15 is written as
                // 10:15:00 and a fraction appears only when nanoseconds are non-zero.
                jgen.writeString(DateTimeFormatter.ISO_LOCAL_TIME.format(timestamp));
            } catch (DateTimeException e) {
                throw new IOException("could not serialize local-time", e);
            }
        }

        @Override
        public void serialize(LocalTime localTime, JsonGenerator jgen, SerializerProvider serializer) throws IOException {
            writeLocalTime(localTime, jgen, serializer);
        }
    }

    public static final class LocalTimeDeserializer extends StdDeserializer<LocalTime> {
        public LocalTimeDeserializer() {
            super(LocalTime.class);
        }

        public LocalTime readLocalTime(
                JsonParser parser,
                DeserializationContext ctxt) throws IOException
        {
            try {
                return DateTimeFormatter.ISO_LOCAL_TIME.parse(parser.getText(), LocalTime::from);
            } catch (DateTimeException e) {
                throw new IOException("could not deserialize local-time", e);
            }
        }

        @Override
        public LocalTime deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException, JacksonException {
            return readLocalTime(jsonParser, ctx);
        }
    }

    public static final class DurationSerializer extends StdSerializer<Duration> {
        public DurationSerializer() {
            super(Duration.class);
        }

        public void writeDuration(
            Duration duration,
            JsonGenerator jgen,
            SerializerProvider __)
            throws IOException
        {
            // Duration.toString gives the ISO-8601 seconds-based form, e.g. 90 minutes as PT1H30M,
            // which the matching deserializer reads back with Duration.parse; toString does not
            // throw DateTimeException, so no try block is needed.
            jgen.writeString(duration.toString());
        }

        @Override
        public void serialize(Duration duration, JsonGenerator jgen, SerializerProvider serializer) throws IOException {
            writeDuration(duration, jgen, serializer);
        }
    }

    public static final class DurationDeserializer extends StdDeserializer<Duration> {
        public DurationDeserializer() {
            super(Duration.class);
        }

        public Duration readDuration(
                JsonParser parser,
                DeserializationContext ctxt) throws IOException
        {
            try {
                // Duration.parse throws DateTimeParseException, a DateTimeException subtype, so
                // malformed text such as 1h is caught and wrapped here.
                return Duration.parse(parser.getText());
            } catch (DateTimeException e) {
                throw new IOException("could not deserialize time duration", e);
            }
        }

        @Override
        public Duration deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException, JacksonException {
            return readDuration(jsonParser, ctx);
        }
    }

    public static final class PeriodSerializer extends StdSerializer<Period> {
        public PeriodSerializer() {
            super(Period.class);
        }

        public void writePeriod(
            Period period,
            JsonGenerator jgen,
            SerializerProvider __)
            throws IOException
        {
            // Period.toString gives the date-based form, e.g. 1 year 2 months 3 days as P1Y2M3D,
            // and a zero period as P0D.
            jgen.writeString(period.toString());
        }

        @Override
        public void serialize(Period period, JsonGenerator jgen, SerializerProvider serializer) throws IOException {
            writePeriod(period, jgen, serializer);
        }
    }

    public static final class PeriodDeserializer extends StdDeserializer<Period> {
        public PeriodDeserializer() {
            super(Period.class);
        }

        public Period readPeriod(
                JsonParser parser,
                DeserializationContext ctxt) throws IOException
        {
            try {
                // Period.parse also accepts weeks, turning P2W into 14 days, which is written back
                // as P14D.
                return Period.parse(parser.getText());
            } catch (DateTimeException e) {
                throw new IOException("could not deserialize time period", e);
            }
        }

        @Override
        public Period deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException, JacksonException {
            return readPeriod(jsonParser, ctx);
        }
    }
}
