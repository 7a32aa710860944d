package io.zalnetia;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Convenience methods for creating custom
 * {@link okhttp3.RequestBody RequestBody} objects.
 */
final class RequestBodies {

	/**
	 * Creates a new {@link RequestBody okhttp3.RequestBody} instance with the
	 * given content and throttled streams used for writing said content.
	 */
	static RequestBody createRequestBody(byte[] content, MediaType contentType, ThrottledStreams transformer) {
		// Without throttled streams a plain okhttp body is used and nothing is throttled.
		if (transformer != null) {
			return new TransformingRequestBody(content, contentType, transformer);
		}
		return RequestBody.create(content, contentType);
	}
	

	/**
	 * Reads the given response body to a buffer using the same throttled
	 * streams used for writing.
	 */
	static byte[] readResponseBytes(ResponseBody body, ThrottledStreams transformer) throws IOException {
		if (transformer != null) {
			// contentLength can be -1 when the server gives none; it is passed on unchanged.
			return transformer.readAllBytes(body.byteStream(), body.contentLength());
		}
		return body.bytes();
	}

	private RequestBodies() { }
}
