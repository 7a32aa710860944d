/*
 * Streams the body of one multipart-upload part into the object store and sends the S3 reply.
 * uploadPart and uploadPartCopy each build an MD5 checksum calculator, a buffered writer for the
 * upload and a body processor whose output goes to that writer, then pass them to streamPartBody.
 * streamPartBody installs the request's data and end handlers: each chunk is processed while the
 * request is paused, and any failure writes an error reply. Once a reply has ended, remaining
 * chunks and the end event are ignored. On a clean end the writer is flushed, the write is
 * finished, and replyUploadPart records the part and returns its ETag.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3BufferedWriter;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.zalnetia.core.dataPlane.s3.checksum.SupportedChecksum;
import io.vertx.core.http.HttpServerResponse;

import java.security.MessageDigest;

/**
 * Public static fields hold the multipart limits: 10,000 parts, a 5,242,880-byte minimum part and
 * a 5,497,558,138,880-byte (5 TiB) maximum object.
 */
public class MultipartPartHandler {
    public static int maxPartCount = 10_000;
    /**
     * Computed once when the class loads, from the length of "10000", giving 5; assigning
     * maxPartCount later does not change it.
     */
    public static int maxPartNumberDigits = String.valueOf(maxPartCount).length();
    public static int minPartSize = 5 * 1024 * 1024;
    public static long maxObjectSize = 5L * 1024 * 1024 * 1024 * 1024;

    public static void streamPartBody(
            final S3RequestContext request,
            final int partNumber,
            final String uploadId,
            final long partSize,
            final S3Settings settings,
            final BodyProcessor bodyProcessor,
            final S3BufferedWriter writer) {
        final ObjectStore objectStore = ObjectStore.getInstance();
        request.getRequest()
            .handler(buffer -> {
                // a part refused by an error reply drains its body without writing it
                if (request.getResponse().ended()) {
                    return;
                }
                // Pausing stops further chunks from arriving while this one is processed. Resuming
                // in finally keeps the stream flowing after an error, so later chunks are drained
                // by the ended check above.
                request.getRequest().pause();
                try {
                    bodyProcessor.process(buffer);
                } catch (Exception ex) {
                    Loggers.systemLogger.error("Error", ex);
                    if (ex instanceof RequestException) {
                        RequestException requestError = (RequestException) ex;
                        requestError.writeTo(request);
                    } else {
                        // Other exceptions are wrapped in a RequestException built from their
                        // message so the client still receives an error reply.
                        new RequestException(ex.getMessage()).writeTo(request);
                    }
                } finally {
                    request.getRequest().resume();
                }
            });

        // Runs after every chunk has passed through the body processor, so the checksum it reads
        // covers the whole body.
        request.getRequest().endHandler(end -> {
            // a refused part is neither finished nor recorded
            if (request.getResponse().ended()) {
                return;
            }
            try {
                // Pending buffered bytes are written out before finishWrite closes the write for
                // this upload.
                writer.flush();
                objectStore.getS3Adapter().finishWrite(uploadId, settings.getLastSync(), writer.getWriteContext());
                replyUploadPart(request, bodyProcessor.getChecksum(), partNumber, partSize, settings, writer.getWriteContext());
            } catch (RequestException ex) {
                Loggers.systemLogger.error("Error", ex);
                ex.writeTo(request);
            }
        });
    }

    public static void uploadPart(
            final S3RequestContext request,
            final int partNumber,
            final String uploadId,
            final long partSize,
            final S3Settings settings,
            final SequenceTracker tracker) throws RequestException {
        final ObjectStore objectStore = ObjectStore.getInstance();

        ChecksumCalculator checksum = new ChecksumCalculator(SupportedChecksum.MD5);
        S3BufferedWriter writer = new S3BufferedWriter(objectStore, uploadId, settings.getLastSync(), tracker, partSize);
        // Chunks pass through the decoder, which updates the MD5 calculator and hands its output
        // to writer.write.
        AwsChunkedDecoder decodeBodyReceiver = new AwsChunkedDecoder(uploadId, 0L, checksum, writer::write);
        streamPartBody(request, partNumber, uploadId, partSize, settings, decodeBodyReceiver, writer);
    }

    public static void uploadPartCopy(
            final S3RequestContext request,
            final int partNumber,
            final String uploadId,
            final long partSize,
            final S3Settings settings,
            final SequenceTracker tracker) throws RequestException {
        final ObjectStore objectStore = ObjectStore.getInstance();

        ChecksumCalculator checksum = new ChecksumCalculator(SupportedChecksum.MD5);
        S3BufferedWriter writer = new S3BufferedWriter(objectStore, uploadId, settings.getLastSync(), tracker, partSize);
        // Same pipeline as uploadPart, but the body goes through a PassthroughProcessor instead of
        // the chunked decoder.
        PassthroughProcessor decodeBodyReceiver = new PassthroughProcessor(uploadId, 0L, checksum, writer::write);
        streamPartBody(request, partNumber, uploadId, partSize, settings, decodeBodyReceiver, writer);
    }



	private static void replyUploadPart(
            final S3RequestContext request,
            final ChecksumCalculator checksum,
            final int partNumber,
            final long partSize,
            final S3Settings settings,
            final SequenceTracker tracker) {
        HttpServerResponse response = request.getResponse();
        final ObjectStore objectStore = ObjectStore.getInstance();
        // finish() yields the MD5 of the processed body. The same bytes are stored with the part
        // and formatted as the ETag header.
        byte[] digestBytes = checksum.finish().toBytes();
        long currentTimeMillis = System.currentTimeMillis();
        // The part is recorded under the settings' name with the current time, its MD5, the
        // declared part size and the write context.
        objectStore.uploadPart(settings.getName(), partNumber, currentTimeMillis, digestBytes, partSize, tracker);
        System.out.println(">>>> Uploaded part " + partNumber + " blocks: " + tracker.getHistory());

        // Success reply
        request.setCommonHeaders();
        String etag = S3ObjectUtils.formatEtag(digestBytes);
        response.putHeader(S3Headers.ETAG.toString(), etag);
        response.end();
    }

    public static void replyCopyPart(
        final S3RequestContext request,
        final MessageDigest digest,
        final int partNumber,
        final long partSize,
        final S3Settings settings,
        final SequenceTracker tracker
    ) {
        final HttpServerResponse response = request.getResponse();
        response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");
        final ObjectStore objectStore = ObjectStore.getInstance();
        // digest() completes the hash and resets the MessageDigest, so it is read once and the
        // bytes are reused for both storage and the ETag.
        byte[] digestBytes = digest.digest();
        long currentTimeMillis = System.currentTimeMillis();
        objectStore.uploadPart(settings.getName(), partNumber, currentTimeMillis, digestBytes, partSize, tracker);
        // LastModified comes from a fresh clock reading, separate from the time stored with the
        // part.
        final String lastModified = CommonUtils.formatIsoTimestamp(System.currentTimeMillis());
        String eTag = S3ObjectUtils.formatEtag(digestBytes);
        CopyPartResult result = new CopyPartResult(lastModified, eTag);
        if (S3Routes.debugEnabled) {
            Loggers.s3Logger.info("multipart copy reply = '{}'", result.toXml());
        }
        request.setCommonHeaders();
        // The CopyPartResult XML is the response body, matching the application/xml Content-Type
        // set above.
        response.end(result.toXml());
    }

    @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION",
            justification = "The only non-constant part of the format is MAX_NUM_PART_DIGITS, an int computed from the S3 part-count limit; the upload ID and part number are arguments")
    public static String formatPartName(String uploadId, int partNumber) {
        // Part numbers are zero-padded to maxPartNumberDigits, so names sort in part order. For
        // example, uploadId "abc" and part 7 give "abc-00007".
        return String.format("%s-%0" + maxPartNumberDigits + "d", uploadId, partNumber);
    }
}
