package io.zalnetia;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * {@link RequestBody okhttp3.RequestBody} implementation that relies on a
 * {@link ThrottledStreams io.zalnetia.ThrottledStreams} to write the content.
 */
final class TransformingRequestBody extends RequestBody {

	private final byte[] content;
	private final MediaType contentType;
	private final ThrottledStreams transformer;

	/**
	 * Creates a request body from the given content using the given media type
	 * and throttled streams for writing.
	 */
	TransformingRequestBody(byte[] content, MediaType contentType, ThrottledStreams transformer) {
		// Nulls fail here at construction rather than later inside writeTo.
		this.content = Objects.requireNonNull(content);
		this.contentType = Objects.requireNonNull(contentType);
		this.transformer = Objects.requireNonNull(transformer);
	}

	/**
	 * Each call writes the full content through the throttled streams. contentLength() is not
	 * overridden, so okhttp treats the length as unknown.
	 */
	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		transformer.writeThrottled(content, sink);
	}

	@Override
	public MediaType contentType() {
		return contentType;
	}
}
