/*
 * Talks to an agent on localhost at a given port over two channels. A WebSocket registers an
 * address, pings every few seconds, reconnects after drops and passes server events to the
 * listener. The HTTP calls block: each one calls beginRequest, starts an asynchronous Vert.x
 * request whose handler records the status and error fields and then calls endRequest, and waits
 * in awaitRequests until the counter is zero before rethrowing any recorded error. The counter and
 * error fields are shared by all requests on one instance. The constructor blocks until the agent
 * sends a CONNECTED event.
 */
package io.zalnetia;

import io.zalnetia.common.model.events.ServerEventType;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.OpenOptions;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketClient;
import io.vertx.core.http.WebSocketFrame;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;
import io.vertx.core.streams.Pipe;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageClient {
    private static final String HOST = "localhost";
    /**
     * Limit for awaitConnected; the constructor fails with IOException when no CONNECTED event
     * arrives in time.
     */
    private static final int AWAIT_TIMEOUT_MS = 10000;
    private static final int RECONNECT_DELAY_MS = 2000;
    private static final long PING_INTERVAL_MS = 5000;
    /**
     * Error bodies larger than 64 KiB are not parsed, and the status line alone becomes the
     * message.
     */
    private static final long MAX_ERROR_BODY_BYTES = 64 * 1024;
    /**
     * For example, 'attachment; filename="a b.txt"' gives 'a b.txt' from group 1, and
     * 'filename=a.txt; size=3' gives 'a.txt' from group 2.
     */
    private static final Pattern FILENAME_PATTERN =
            Pattern.compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    /**
     * A file output given directly is created or truncated, so a download replaces all of its
     * content.
     */
    private static final OpenOptions WRITE_OPTIONS =
            new OpenOptions().setWrite(true).setCreate(true).setTruncateExisting(true);

    private final Vertx vertx;
    private final WebClient webClient;
    private final HttpClient httpClient;
    private final int port;
    private final EventListener listener;
    private final String address;
    private WebSocketClient socketClient;

    private volatile boolean connected;
    /**
     * Zero is read as no pending reconnect; guarded by this object's monitor.
     */
    private long reconnectTimerId;
    private boolean closed;

    /**
     * Counts requests started but not yet ended; awaitRequests waits until it is zero.
     */
    private volatile int pendingRequests;
    private volatile String errorMessage;
    private volatile String errorCode;
    private volatile String errorData;
    /**
     * Zero means no HTTP error status was recorded; a positive value makes awaitRequests throw
     * ApiException.
     */
    private volatile int statusCode;

    public StorageClient(final int port, final String address, final EventListener listener) throws IOException {
        this.port = port;
        this.vertx = Vertx.vertx();
        this.address = address;
        this.listener = listener;
        this.webClient = WebClient.create(vertx);
        this.httpClient = vertx.createHttpClient();
        connect();
        try {
            // If the agent never confirms, the Vert.x instance and clients are closed before the
            // IOException propagates.
            awaitConnected();
        } catch (final IOException e) {
            close();
            throw e;
        }
    }

    /** Schedules a reconnect after RECONNECT_DELAY_MS unless one is already pending or this client is closed. */
    private synchronized void scheduleReconnect() {
        // Stops a connect failure and a close handler from stacking timers, and stops reconnects
        // once close has run.
        if (reconnectTimerId != 0 || closed) {
            return;
        }
        reconnectTimerId = vertx.setTimer(RECONNECT_DELAY_MS, id -> connect());
    }

    /** Cancels a pending reconnect timer, if any. */
    private synchronized void cancelReconnect() {
        if (reconnectTimerId != 0) {
            vertx.cancelTimer(reconnectTimerId);
            reconnectTimerId = 0;
        }
    }

    /** Opens the websocket and wires up its event, close, and ping handlers; schedules a reconnect on any failure. */
    private void connect() {
        socketClient = vertx.createWebSocketClient();
        // Clears reconnectTimerId, so scheduleReconnect is allowed again if this attempt fails.
        cancelReconnect();
        socketClient.connect(port, HOST, "/eventbus/websocket", ar -> {
            if (ar.succeeded()) {
                WebSocket socket = ar.result();
                socket.handler(event -> {
                    JsonObject json = event.toJsonObject().getJsonObject("body");
                    // Frames whose JSON has no body object are ignored.
                    if (json == null) {
                        return;
                    }
                    ServerEventType eventType = ServerEventType.fromValue(json.getString("eventType"));
                    // CONNECTED wakes awaitConnected and is not passed to the listener; every
                    // other event type goes to the listener.
                    if (eventType == ServerEventType.CONNECTED) {
                        setConnected(true);
                    } else {
                        listener.apply(eventType, json);
                    }
                });
                socket.closeHandler(ignored -> {
                    setConnected(false);
                    socketClient.close();
                    scheduleReconnect();
                });
                // Sent on every successful connect, reconnects included, so the agent routes
                // events for the address to the new socket.
                socket.writeFrame(WebSocketFrame.textFrame(
                        new JsonObject().put("type", "register").put("address", address).encode(), true));
                vertx.setPeriodic(PING_INTERVAL_MS, id -> {
                    // The timer cancels itself once its socket is closed, so each reconnect leaves
                    // only one pinger running.
                    if (socket.isClosed()) {
                        vertx.cancelTimer(id);
                    } else {
                        socket.writeFrame(WebSocketFrame.textFrame(new JsonObject().put("type", "ping").encode(), true));
                    }
                });
            } else {
                socketClient.close();
                scheduleReconnect();
            }
        });
    }

    private synchronized void setConnected(final boolean connected) {
        this.connected = connected;
        // notifyAll wakes threads in awaitConnected so they check the flag again.
        notifyAll();
    }

    /** Blocks until the websocket reports connected, or throws IOException after AWAIT_TIMEOUT_MS. */
    public synchronized void awaitConnected() throws IOException {
        long startTimeMs = System.currentTimeMillis();
        while (!connected) {
            try {
                wait(AWAIT_TIMEOUT_MS);
                // The elapsed time is checked after each wake-up, because notifyAll and spurious
                // wake-ups also end wait while connected may still be false.
                if (System.currentTimeMillis() - startTimeMs > AWAIT_TIMEOUT_MS) {
                    throw new IOException("Storage agent is unreachable");
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the storage agent", e);
            }
        }
    }

    /** Marks a request as pending and clears any previous error state. */
    private synchronized void beginRequest() {
        // Resets the shared error fields, so awaitRequests reports only what happens from here on.
        errorMessage = null;
        errorCode = null;
        errorData = null;
        statusCode = 0;
        pendingRequests++;
    }

    /** Decrements the pending request counter and wakes any thread blocked in {@link #awaitRequests()}. */
    private synchronized void endRequest() {
        pendingRequests--;
        notifyAll();
    }

    /** Blocks until all pending requests have finished; throws the captured error, if any. */
    private synchronized void awaitRequests() {
        // The caller must not be on the Vert.x event-loop thread that delivers this response, or
        // the counter never drops.
        while (pendingRequests > 0) {
            try {
                wait();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a request", e);
            }
        }
        // A recorded status gives ApiException with code and data. A message without a status
        // comes from a transport or handler failure and gives IllegalArgumentException.
        if (statusCode > 0) {
            throw new ApiException(errorMessage, errorCode, errorData, statusCode);
        } else if (errorMessage != null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /** Formats an error from a received HTTP response. */
    private String describeError(final HttpResponse<?> response) {
        return formatStatus(response.statusCode(), response.statusMessage());
    }

    private static String formatStatus(final int statusCode, final String statusMessage) {
        // For example, 404 with 'Not Found' gives 'Not Found (404)', and a null message gives
        // 'Something went wrong (404)'.
        return statusMessage != null
                ? String.format("%s (%d)", statusMessage, statusCode)
                : String.format("Something went wrong (%d)", statusCode);
    }

    /** Routes a received HTTP response: 2xx invokes the body handler, anything else captures the error fields. */
    private void handleResponse(final HttpResponse<Buffer> response, final BodyHandler handler) {
        try {
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                if (handler != null) {
                    handler.handle(response.body());
                }
            } else {
                // Expect error fields in the body
                final JsonObject body = response.bodyAsJsonObject();
                if (body != null) {
                    // Without a message field the status line is used, but errorCode and data are
                    // still read from the body.
                    if (body.containsKey("message")) {
                        errorMessage = body.getString("message");
                    } else {
                        errorMessage = describeError(response);
                    }
                    errorCode = body.getString("errorCode");
                    errorData = body.getString("data");
                } else {
                    errorMessage = describeError(response);
                    errorCode = null;
                    errorData = null;
                    statusCode = 0;
                }
                // Set last, so every non-2xx path ends with the real status.
                statusCode = response.statusCode();
            }
        } catch (final DecodeException ignore) {
            // A DecodeException thrown by a handler on a 2xx keeps status 0 and becomes
            // IllegalArgumentException; an undecodable error body keeps its status.
            errorMessage = describeError(response);
            errorCode = null;
            errorData = null;
            statusCode = response.statusCode() >= 200 && response.statusCode() < 300 ? 0 : response.statusCode();
        } catch (final RuntimeException e) {
            // a failing body handler ends the request with its error, as a failed request does
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            errorCode = null;
            errorData = null;
            statusCode = 0;
        }
        // Runs on every path after the error fields are written, so the woken thread sees their
        // final values.
        endRequest();
    }

    /** Captures a failure and wakes any thread blocked in {@link #awaitRequests()}. */
    private void handleFailure(final Throwable throwable) {
        errorMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        errorCode = null;
        errorData = null;
        statusCode = 0;
        endRequest();
    }

    /** Sends {@code GET path} with {@code query} appended as URL parameters; {@code handler} may be {@code null}. */
    public void get(final String path, final List<ZalnetiaPair<String, String>> query, final BodyHandler handler) {
        beginRequest();
        HttpRequest<Buffer> request = webClient.get(port, HOST, path);
        if (query != null) {
            // The web client encodes each pair as one parameter, and duplicate keys are sent as
            // repeated parameters.
            query.forEach(entry -> request.addQueryParam(entry.getK(), entry.getV()));
        }
        // The handlers run on a Vert.x thread, while awaitRequests blocks this thread until one of
        // them calls endRequest.
        request.send()
                .onSuccess(res -> handleResponse(res, handler))
                .onFailure(this::handleFailure);
        awaitRequests();
    }

    /** Sends {@code DELETE path}. */
    public void delete(final String path, final BodyHandler handler) {
        beginRequest();
        webClient.delete(port, HOST, path).send()
                .onSuccess(res -> handleResponse(res, handler))
                .onFailure(this::handleFailure);
        awaitRequests();
    }

    /** Sends {@code PATCH path} with {@code body} as the JSON request body. */
    public void patch(final String path, final JsonObject body, final BodyHandler handler) {
        beginRequest();
        webClient.patch(port, HOST, path).sendJsonObject(body)
                .onSuccess(res -> handleResponse(res, handler))
                .onFailure(this::handleFailure);
        awaitRequests();
    }

    /** Sends {@code PUT path}. */
    public void put(final String path, final BodyHandler handler) {
        beginRequest();
        webClient.put(port, HOST, path).send()
                .onSuccess(res -> handleResponse(res, handler))
                .onFailure(this::handleFailure);
        awaitRequests();
    }

    /**
     * Downloads {@code urlPath} with {@code query} to {@code output}. A file output is used as-is; a
     * directory output gets the filename from {@code Content-Disposition}. Throws on a status outside
     * 2xx; a partially-written file is removed. Returns the path written to.
     */
    public Path download(final String urlPath, final List<ZalnetiaPair<String, String>> query, final Path output) {
        beginRequest();
        final AtomicReference<Path> target = new AtomicReference<>();

        // The raw HttpClient response is piped straight to the file, so the body is never held
        // whole in memory.
        httpClient.request(new RequestOptions()
                        .setMethod(HttpMethod.GET)
                        .setHost(HOST)
                        .setPort(port)
                        .setURI(buildUrl(urlPath, query)))
                .compose(HttpClientRequest::send)
                .compose(response -> pipeDownload(response, output, target))
                .onSuccess(v -> endRequest())
                .onFailure(throwable -> {
                    // Set only after a 2xx target was resolved, so an error status or a rejected
                    // path deletes nothing.
                    final Path partial = target.get();
                    if (partial != null) {
                        deleteQuietly(partial);
                    }
                    handleFailure(throwable);
                });
        awaitRequests();
        return target.get();
    }

    /** Streams a successful body to disk, or captures the error from a non-2xx response. */
    private Future<Void> pipeDownload(final HttpClientResponse response, final Path output, final AtomicReference<Path> target) {
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            // The pipe pauses the response until pipe.to starts writing. If resolving the target
            // fails, the pipe is closed before the failure is returned.
            final Pipe<Buffer> pipe = response.pipe();
            final Path outputFile;
            try {
                outputFile = resolveTarget(response, output);
            } catch (final RuntimeException e) {
                pipe.close();
                return Future.failedFuture(e);
            }
            target.set(outputFile);
            return vertx.fileSystem().open(outputFile.toString(), WRITE_OPTIONS)
                    .compose(pipe::to);
        }
        return readErrorBody(response);
    }

    /** Uses {@code output} directly, or joins the existing directory {@code output} with the
     * Content-Disposition filename, failing if the path escapes or the file exists.
     */
    private static Path resolveTarget(final HttpClientResponse response, final Path output) {
        // Any path that is not an existing directory, a missing one included, is written as a
        // file.
        if (!Files.isDirectory(output)) {
            return output;
        }
        final String disposition = response.getHeader(HttpHeaders.CONTENT_DISPOSITION);
        final String filename = extractFilename(disposition);
        final Path directory = output.toAbsolutePath().normalize();
        // Normalizing collapses '..', so the parent check rejects names like '../x' or 'a/b'. With
        // no filename the result is the directory itself, whose parent differs, so that case fails
        // too.
        final Path result = filename == null ? directory : directory.resolve(filename).normalize();
        if (!directory.equals(result.getParent())) {
            throw new IllegalArgumentException(String.format("Invalid path '%s'", disposition));
        }
        if (Files.exists(result)) {
            throw new IllegalArgumentException(String.format(
                    "'%s' already exists. Remove it, or give a folder to export into", result));
        }
        return result;
    }

    private static String extractFilename(final String disposition) {
        if (disposition == null) {
            return null;
        }
        final Matcher matcher = FILENAME_PATTERN.matcher(disposition);
        if (!matcher.find()) {
            return null;
        }
        final String quoted = matcher.group(1);
        final String filename = (quoted != null ? quoted : matcher.group(2)).trim();
        return filename.isEmpty() ? null : filename;
    }

    /** Reads an error body (at most MAX_ERROR_BODY_BYTES) and populates the request's error fields. */
    private Future<Void> readErrorBody(final HttpClientResponse response) {
        // otherwiseEmpty turns a failed body read into null, so the status-line message is still
        // produced.
        return response.body().otherwiseEmpty().map(body -> {
            errorMessage = null;
            errorCode = null;
            errorData = null;
            try {
                if (body != null && body.length() <= MAX_ERROR_BODY_BYTES) {
                    final JsonObject json = body.toJsonObject();
                    errorMessage = json.getString("message");
                    errorCode = json.getString("errorCode");
                    errorData = json.getString("data");
                }
            } catch (final RuntimeException ignore) {
                // If parsing or a field read fails, code and data are cleared, but a message read
                // before the failure is kept.
                errorCode = null;
                errorData = null;
            }
            if (errorMessage == null) {
                errorMessage = formatStatus(response.statusCode(), response.statusMessage());
            }
            // The mapped future succeeds, and the recorded status makes awaitRequests throw
            // ApiException.
            statusCode = response.statusCode();
            return null;
        });
    }

    private static String buildUrl(final String path, final List<ZalnetiaPair<String, String>> query) {
        if (query == null || query.isEmpty()) {
            return path;
        }
        StringBuilder url = new StringBuilder(path);
        char separator = '?';
        for (ZalnetiaPair<String, String> entry : query) {
            // Keys and values are form-encoded in UTF-8, so a space becomes '+'; for example,
            // /files with (q, a b) gives /files?q=a+b.
            url.append(separator)
                    .append(URLEncoder.encode(entry.getK(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getV(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }

    private static void deleteQuietly(final Path path) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Files.deleteIfExists(path);
        } catch (final IOException ignore) {
            // best-effort cleanup
        }
    }

    /** Sends a JSON POST and routes the response through {@code handler}. */
    public void post(final String path, final JsonObject body, final BodyHandler handler) {
        beginRequest();
        webClient.post(port, HOST, path).sendJsonObject(body)
                .onSuccess(res -> handleResponse(res, handler))
                .onFailure(this::handleFailure);
        awaitRequests();
    }

    /** Closes the WebSocket connection and releases the underlying Vert.x resources. */
    public void close() {
        // Set first, so the close handler fired by the socket does not schedule a reconnect.
        closed = true;
        setConnected(false);
        socketClient.close();
        webClient.close();
        httpClient.close();
        vertx.close();
    }
}
