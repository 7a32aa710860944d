package io.zalnetia.common;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * A forward-only cursor: each read consumes the current token and advances, so calls must follow
 * the document's order exactly. Mismatched field names return a fallback without consuming
 * anything.
 */
public class JsonStreamReader {

	public static final int DEFAULT_INT = -1;

	/**
	 * Shared across all readers and used only after configuration.
	 */
	private static final JsonFactory factory = new JsonFactory();
	private static final ObjectMapper mapper = new ObjectMapper();

	private final JsonParser parser;
	private final int baseOffset;

	public JsonStreamReader(byte[] bytes) throws IOException {
		this(bytes, 0, bytes.length);
	}

	public JsonStreamReader(byte[] bytes, int offset, int length) throws IOException {
		this.parser = factory.createParser(bytes, offset, length);
		// Leaves the reader positioned on the root value's first token.
		if (this.parser.nextToken() == null) {
			throw new IOException("No JSON value to parse!");
		}

		var currentTokenLocation = this.parser.currentTokenLocation();
		var currentTokenOffset = currentTokenLocation.getByteOffset();
		// A negative offset means the source doesn't track byte positions.
		if (currentTokenOffset < 0) {
			throw new IOException("Byte offsets are not available for this JSON source!");
		}
		// Maps the first token to offset and later tokens by their distance from it: offset 100,
		// first token at 3, later token at 20 gives 117.
		this.baseOffset = offset - (int) currentTokenOffset;
	}

	/**
	 * Read current field name
	 */
	public String readFieldName() throws IOException {
		// Advances from the field name onto its value, which the caller reads next.
		final String fieldName = parser.currentName();
		parser.nextToken();
		return fieldName;
	}

	/**
	 * Verifies the current token starts an object and consumes it.
	 */
	public void startObject() throws IOException {
		if (!parser.isExpectedStartObjectToken()) {
			throw new IOException();
		}
		parser.nextToken();
	}

	/**
	 * Like {@link #startObject()}, but first checks that the current field name matches the one expected.
	 */
	public boolean startObjectField(String fieldName) throws IOException {
		final String currentName = parser.getCurrentName();

		// On a mismatch nothing is consumed, so the caller can try another name.
		if (!currentName.equals(fieldName)) {
			return false;
		}

		// Consume the field name
		parser.nextToken();
		// Consume the 'object' start token
		startObject();
		return true;
	}

	/**
	 * Returns whether there is another field to be read.
	 */
	public boolean hasMoreFields() {
		// Also true once input has ended and the current token is null.
		return parser.currentToken() != JsonToken.END_OBJECT;
	}

	/**
	 * Verifies parser has reached the end of the object and consumes the end-of-object token.
	 *
	 */
	public void endObject() throws IOException {
		if (parser.currentToken() != JsonToken.END_OBJECT) {
			throw new IOException();
		}
		parser.nextToken();
	}

	public void startArray() throws IOException {
		if (!parser.isExpectedStartArrayToken()) {
			throw new IOException();
		}
		parser.nextToken();
	}

	/**
	 * Like {@link #startArray()}, but first checks that the current field name matches the one expected.
	 */
	public boolean startArrayField(String fieldName) throws IOException {
		final String currentName = parser.getCurrentName();

		if (!currentName.equals(fieldName)) {
			return false;
		}

		// Consume the field name
		parser.nextToken();
		// Consume the 'array' start token
		startArray();
		return true;
	}

	/**
	 * Like {@link #hasMoreFields()}, this is the array equivalent
	 */
	public boolean hasMoreElements() {
		return parser.currentToken() != JsonToken.END_ARRAY;
	}

	/**
	 * Like {@link #endObject()}, this is the array equivalent
	 */
	public void endArray() throws IOException {
		if (parser.currentToken() != JsonToken.END_ARRAY) {
			throw new IOException();
		}
		parser.nextToken();
	}

	/**
	 * Read current object as an integer, then move to the next field.
	 */
	public int readInt() throws IOException {
		// Unconvertible values such as null or an object yield -1, which looks the same as a real
		// -1.
		int out = parser.getValueAsInt(DEFAULT_INT);
		parser.nextToken();
		return out;
	}

	/**
	 * Read current object as an integer, then move to the next field.
	 */
	public OptionalInt readOptionalInt() throws IOException {
		int out = parser.getValueAsInt(DEFAULT_INT);
		parser.nextToken();
		// The result is always present; an unconvertible value gives -1.
		return OptionalInt.of(out);
	}

	/**
	 * Read current object as a long, then move to the next field.
	 */
	public long readLong() throws IOException {
		long out = parser.getValueAsLong(DEFAULT_INT);
		parser.nextToken();
		return out;
	}

	/**
	 * Read current object as a String, then move to the next field.
	 */
	public String readString() throws IOException {
		// Null for a JSON null or a container; for a container only its start token is consumed.
		String out = parser.getValueAsString();
		parser.nextToken();
		return out;
	}

	/**
	 * Read current object as a boolean, then move to the next field.
	 */
	public boolean readBoolean() throws IOException {
		// Anything not convertible to true gives false.
		boolean out = parser.getValueAsBoolean();
		parser.nextToken();
		return out;
	}

	/**
	 * Returns the integer contents of the current field if the field name matches the one expected.
	 *
	 */
	public int readIntField(String fieldName) throws IOException {
		// -1 on a mismatch, without consuming; on a match skips the name, then reads the value.
		if (!Objects.equals(parser.currentName(), fieldName)) {
			return DEFAULT_INT;
		}
		parser.nextToken();
		return readInt();
	}

	/**
	 * Returns the integer contents of the current field if the field name matches the one expected.
	 */
	public OptionalInt readOptionalIntField(String fieldName) throws IOException {
		if (!Objects.equals(parser.currentName(), fieldName)) {
			return OptionalInt.empty();
		}
		parser.nextToken();
		return readOptionalInt();
	}

	/**
	 * Returns the long contents of the current field if the field name matches the one expected.
	 */
	public long readLongField(String fieldName) throws IOException {
		if (!Objects.equals(parser.currentName(), fieldName)) {
			return DEFAULT_INT;
		}
		parser.nextToken();
		return readLong();
	}

	/**
	 * Returns the String contents of the current field if the field name matches the one expected.
	 * Returns null otherwise.
	 */
	public String readStringField(String fieldName) throws IOException {
		// A null return can also mean the field held a JSON null.
		if (!Objects.equals(parser.currentName(), fieldName)) {
			return null;
		}
		parser.nextToken();
		return readString();
	}

	public boolean readNull() throws IOException {
		if (parser.currentToken() != JsonToken.VALUE_NULL)
			return false;
		parser.nextToken();
		return true;
	}

	/**
	 * If current field name matches the expected one, move to the next field
	 * then skip all children, and move to the next field
	 */
	public boolean skipField(String fieldName) throws IOException {
		// skipChildren jumps to the matching end token of an object or array and does nothing for
		// a scalar; the final nextToken moves past the value.
		if (!Objects.equals(parser.currentName(), fieldName)) {
			return false;
		}
		parser.nextToken();
		parser.skipChildren();
		parser.nextToken();
		return true;
	}

	/**
	 * Skip current field array/object/value
	 */
	public void skipValue() throws IOException {
		parser.skipChildren();
		parser.nextToken();
	}

	public void skipArray() throws IOException {
		if (!parser.isExpectedStartArrayToken()) {
			throw new IOException();
		}
		parser.skipChildren();
		parser.nextToken();
	}

	/**
	 * Read and construct the current object as an ObjectNode, then move to the next element.
	 */
	public ObjectNode readObjectNode() throws IOException {
		if (!parser.isExpectedStartObjectToken()) {
			throw new IOException();
		}

		// readTree leaves the parser on the closing brace; nextToken moves past it.
		ObjectNode out = (ObjectNode) mapper.readTree(parser);
		parser.nextToken();
		return out;
	}

	/**
	 * Parses the array starting at the given offset into an ArrayNode.
	 */
	public static ArrayNode parseArrayNode(byte[] bytes, int offset) throws IOException {
		// Reads only one array from offset; any bytes after it are ignored. It doesn't use or move
		// any reader instance.
		var length = bytes.length - offset;
		try (JsonParser parser = factory.createParser(bytes, offset, length)) {
			if (parser.nextToken() != JsonToken.START_ARRAY) {
				throw new IOException();
			}
			return (ArrayNode) mapper.readTree(parser);
		}
	}

	public int currentOffset() {
		// The byte offset of the current token's start within the original array.
		long offset = parser.currentTokenLocation().getByteOffset();
		return (int) (offset + baseOffset);
	}
}
