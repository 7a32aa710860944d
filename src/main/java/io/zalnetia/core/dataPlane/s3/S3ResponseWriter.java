package io.zalnetia.core.dataPlane.s3;

import io.vertx.core.http.HttpServerResponse;

/**
 * The HTTP response of one S3 request: every HttpServerResponse call goes to the Vert.x response,
 * and write(status, body) sends a whole reply in one call.
 */
public class S3ResponseWriter implements HttpServerResponse {
    private final HttpServerResponse delegate;

    public S3ResponseWriter(HttpServerResponse delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the status code and ends the response with the body.
     */
    public void write(int statusCode, String body) {
        delegate.setStatusCode(statusCode);
        delegate.end(body);
    }

    @Override
    public boolean reset(long a0) {
        return delegate.reset(a0);
    }

    @Override
    public void end(String a0, String a1, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a2) {
        delegate.end(a0, a1, a2);
    }

    @Override
    public io.vertx.core.Future<Void> end(io.vertx.core.buffer.Buffer a0) {
        return delegate.end(a0);
    }

    @Override
    public io.vertx.core.Future<Void> end(String a0) {
        return delegate.end(a0);
    }

    @Override
    public io.vertx.core.Future<Void> end(String a0, String a1) {
        return delegate.end(a0, a1);
    }

    @Override
    public void end(String a0, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a1) {
        delegate.end(a0, a1);
    }

    @Override
    public void end(io.vertx.core.buffer.Buffer a0, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a1) {
        delegate.end(a0, a1);
    }

    @Override
    public io.vertx.core.Future<Void> end() {
        return delegate.end();
    }

    @Override
    public void write(String a0, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a1) {
        delegate.write(a0, a1);
    }

    @Override
    public io.vertx.core.Future<Void> write(String a0) {
        return delegate.write(a0);
    }

    @Override
    public io.vertx.core.Future<Void> write(String a0, String a1) {
        return delegate.write(a0, a1);
    }

    @Override
    public void write(String a0, String a1, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a2) {
        delegate.write(a0, a1, a2);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean closed() {
        return delegate.closed();
    }

    @Override
    public long bytesWritten() {
        return delegate.bytesWritten();
    }

    @Override
    public io.vertx.core.Future<HttpServerResponse> push(io.vertx.core.http.HttpMethod a0, String a1, String a2, io.vertx.core.MultiMap a3) {
        return delegate.push(a0, a1, a2, a3);
    }

    @Override
    public io.vertx.core.Future<HttpServerResponse> push(io.vertx.core.http.HttpMethod a0, io.vertx.core.net.HostAndPort a1, String a2, io.vertx.core.MultiMap a3) {
        return delegate.push(a0, a1, a2, a3);
    }

    @Override
    public HttpServerResponse closeHandler(io.vertx.core.Handler<Void> a0) {
        delegate.closeHandler(a0);
        return this;
    }

    @Override
    public HttpServerResponse endHandler(io.vertx.core.Handler<Void> a0) {
        delegate.endHandler(a0);
        return this;
    }

    @Override
    public int getStatusCode() {
        return delegate.getStatusCode();
    }

    @Override
    public HttpServerResponse setStatusCode(int a0) {
        delegate.setStatusCode(a0);
        return this;
    }

    @Override
    public String getStatusMessage() {
        return delegate.getStatusMessage();
    }

    @Override
    public HttpServerResponse setStatusMessage(String a0) {
        delegate.setStatusMessage(a0);
        return this;
    }

    @Override
    public io.vertx.core.MultiMap headers() {
        return delegate.headers();
    }

    @Override
    public HttpServerResponse putHeader(CharSequence a0, Iterable<CharSequence> a1) {
        delegate.putHeader(a0, a1);
        return this;
    }

    @Override
    public HttpServerResponse putHeader(String a0, Iterable<String> a1) {
        delegate.putHeader(a0, a1);
        return this;
    }

    @Override
    public HttpServerResponse putHeader(CharSequence a0, CharSequence a1) {
        delegate.putHeader(a0, a1);
        return this;
    }

    @Override
    public HttpServerResponse putHeader(String a0, String a1) {
        delegate.putHeader(a0, a1);
        return this;
    }

    @Override
    public io.vertx.core.MultiMap trailers() {
        return delegate.trailers();
    }

    @Override
    public HttpServerResponse putTrailer(CharSequence a0, Iterable<CharSequence> a1) {
        delegate.putTrailer(a0, a1);
        return this;
    }

    @Override
    public HttpServerResponse putTrailer(String a0, Iterable<String> a1) {
        delegate.putTrailer(a0, a1);
        return this;
    }

    @Override
    public HttpServerResponse putTrailer(CharSequence a0, CharSequence a1) {
        delegate.putTrailer(a0, a1);
        return this;
    }

    @Override
    public HttpServerResponse putTrailer(String a0, String a1) {
        delegate.putTrailer(a0, a1);
        return this;
    }

    @Override
    public io.vertx.core.Future<Void> writeHead() {
        return delegate.writeHead();
    }

    @Override
    public HttpServerResponse writeContinue() {
        delegate.writeContinue();
        return this;
    }

    @Override
    public void writeEarlyHints(io.vertx.core.MultiMap a0, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a1) {
        delegate.writeEarlyHints(a0, a1);
    }

    @Override
    public io.vertx.core.Future<Void> writeEarlyHints(io.vertx.core.MultiMap a0) {
        return delegate.writeEarlyHints(a0);
    }

    @Override
    public HttpServerResponse setChunked(boolean a0) {
        delegate.setChunked(a0);
        return this;
    }

    @Override
    public HttpServerResponse exceptionHandler(io.vertx.core.Handler<Throwable> a0) {
        delegate.exceptionHandler(a0);
        return this;
    }

    @Override
    public HttpServerResponse setWriteQueueMaxSize(int a0) {
        delegate.setWriteQueueMaxSize(a0);
        return this;
    }

    @Override
    public HttpServerResponse drainHandler(io.vertx.core.Handler<Void> a0) {
        delegate.drainHandler(a0);
        return this;
    }

    @Override
    public boolean isChunked() {
        return delegate.isChunked();
    }

    @Override
    public HttpServerResponse sendFile(String a0, long a1, long a2, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a3) {
        delegate.sendFile(a0, a1, a2, a3);
        return this;
    }

    @Override
    public io.vertx.core.Future<Void> sendFile(String a0, long a1, long a2) {
        return delegate.sendFile(a0, a1, a2);
    }

    @Override
    public boolean ended() {
        return delegate.ended();
    }

    @Override
    public boolean headWritten() {
        return delegate.headWritten();
    }

    @Override
    public HttpServerResponse headersEndHandler(io.vertx.core.Handler<Void> a0) {
        delegate.headersEndHandler(a0);
        return this;
    }

    @Override
    public HttpServerResponse bodyEndHandler(io.vertx.core.Handler<Void> a0) {
        delegate.bodyEndHandler(a0);
        return this;
    }

    @Override
    public int streamId() {
        return delegate.streamId();
    }

    @Override
    public HttpServerResponse writeCustomFrame(int a0, int a1, io.vertx.core.buffer.Buffer a2) {
        delegate.writeCustomFrame(a0, a1, a2);
        return this;
    }

    @Override
    public HttpServerResponse addCookie(io.vertx.core.http.Cookie a0) {
        delegate.addCookie(a0);
        return this;
    }

    @Override
    public io.vertx.core.http.Cookie removeCookie(String a0, boolean a1) {
        return delegate.removeCookie(a0, a1);
    }

    @Override
    public io.vertx.core.http.Cookie removeCookie(String a0, String a1, String a2, boolean a3) {
        return delegate.removeCookie(a0, a1, a2, a3);
    }

    @Override
    public java.util.Set<io.vertx.core.http.Cookie> removeCookies(String a0, boolean a1) {
        return delegate.removeCookies(a0, a1);
    }

    @Override
    public void end(io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a0) {
        delegate.end(a0);
    }

    @Override
    public void write(io.vertx.core.buffer.Buffer a0, io.vertx.core.Handler<io.vertx.core.AsyncResult<Void>> a1) {
        delegate.write(a0, a1);
    }

    @Override
    public io.vertx.core.Future<Void> write(io.vertx.core.buffer.Buffer a0) {
        return delegate.write(a0);
    }

    @Override
    public boolean writeQueueFull() {
        return delegate.writeQueueFull();
    }
}
