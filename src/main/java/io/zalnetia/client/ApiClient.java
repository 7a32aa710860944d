package io.zalnetia.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.CallbackQueue;
import io.zalnetia.ClientHandle;
import io.zalnetia.NetworkException;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.exceptions.server.GenericServerException;
import io.zalnetia.client.exceptions.server.ZalnetiaBadRequestException;
import io.zalnetia.client.exceptions.server.ZalnetiaConflictException;
import io.zalnetia.client.exceptions.server.ZalnetiaExceptionResponseBody;
import io.zalnetia.client.exceptions.server.ZalnetiaForbiddenException;
import io.zalnetia.client.exceptions.server.ZalnetiaInternalServerErrorException;
import io.zalnetia.client.exceptions.server.ZalnetiaNotFoundException;
import io.zalnetia.client.exceptions.server.ZalnetiaPreconditionFailedException;
import io.zalnetia.client.exceptions.server.ZalnetiaServiceUnavailableException;
import io.zalnetia.client.exceptions.server.ZalnetiaTooManyRequestsException;
import io.zalnetia.client.utils.JsonMapperProvider;
import io.zalnetia.client.utils.Parameter;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the platform clients: sends one InvokeApiArgs request as JSON over HTTP to the options'
 * base path, with the default headers, and maps error statuses to the server exceptions.
 */
public class ApiClient implements AutoCloseable {
    private final ApiClientOptions options;
    private final ClientHandle clientHandle;
    private final Map<String, String> defaultHeaders = new ConcurrentHashMap<>();
    private volatile HttpClient httpClient;

    protected ApiClient(ApiClientOptions options, ClientHandle clientHandle) {
        this.options = options;
        this.clientHandle = clientHandle;
    }

    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    private synchronized HttpClient httpClient() {
        HttpClient client = httpClient;
        if (client == null) {
            HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
            if (options.getConnectionTimeout() != null) {
                builder.connectTimeout(Duration.ofMillis(options.getConnectionTimeout()));
            }
            CallbackQueue callbacks = clientHandle != null ? clientHandle.getCallbacks() : null;
            if (callbacks != null) {
                callbacks.getProxy().configure(builder);
            }
            client = builder.build();
            httpClient = client;
            // Setting another proxy marks this queue ready: the next request builds the client
            // again with that proxy.
            if (callbacks != null) {
                HttpClient built = client;
                callbacks.runWhenReady(() -> {
                    synchronized (this) {
                        if (httpClient == built) {
                            httpClient = null;
                        }
                    }
                    built.shutdown();
                });
            }
        }
        return client;
    }

    protected <T> ApiResponseWHttpInfo<T> invokeApi(InvokeApiArgs<T> args) throws ZalnetiaException {
        ObjectMapper mapper = JsonMapperProvider.getObjectMapper();
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        for (Parameter p : args.getQueryParams()) {
            query.add(ParameterEncoder.urlEncode(p.getName()) + "=" + ParameterEncoder.urlEncode(p.getValue()));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(options.getBasePath() + args.getPath() + query));
        if (options.getReadTimeout() != null && options.getReadTimeout() > 0) {
            request.timeout(Duration.ofMillis(options.getReadTimeout()));
        }
        defaultHeaders.forEach(request::header);
        args.getHeaderParams().forEach(request::header);
        if (args.getAccept() != null) {
            request.header("Accept", args.getAccept());
        }

        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
        try {
            if (args.getBody() != null) {
                request.header("Content-Type", args.getContentType());
                body = HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(args.getBody()));
            } else if (args.getFormParams() != null) {
                StringJoiner form = new StringJoiner("&");
                for (var e : args.getFormParams().entrySet()) {
                    form.add(ParameterEncoder.urlEncode(e.getKey()) + "="
                            + ParameterEncoder.urlEncode(ParameterEncoder.parameterToString(e.getValue(), false)));
                }
                request.header("Content-Type", "application/x-www-form-urlencoded");
                body = HttpRequest.BodyPublishers.ofString(form.toString());
            }
        } catch (IOException e) {
            throw new NetworkException("Error serializing request body.", e);
        }
        request.method(args.getMethod().name(), body);

        HttpResponse<String> response;
        try {
            response = httpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new NetworkException("Could not reach " + options.getBasePath() + args.getPath(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetworkException("Interrupted while calling " + args.getPath(), e);
        }

        Map<String, List<String>> headers = response.headers().map();
        String text = response.body();
        if (response.statusCode() >= 400) {
            throw toException(response.statusCode(), headers, text);
        }

        Response.ResponseBuilder info = Response.status(response.statusCode());
        headers.forEach((name, values) -> values.forEach(v -> info.header(name, v)));

        T data = null;
        if (args.getReturnType() != null && args.getReturnType().getRawType() != Void.class
                && text != null && !text.isBlank()) {
            try {
                JavaType type = mapper.getTypeFactory().constructType(args.getReturnType().getType());
                data = mapper.readValue(text, type);
            } catch (IOException e) {
                throw new NetworkException("Error deserializing response of " + args.getPath(), e);
            }
        }
        return new ApiResponseWHttpInfo<>(data, new ResponseInfo(info.build()));
    }

    /**
     * 401 and statuses without their own type become GenericServerException (2FARequired becomes
     * TwoFARequiredException), which the delegator answers by authenticating again.
     */
    static ZalnetiaException toException(int status, Map<String, List<String>> headers, String text) {
        ZalnetiaExceptionResponseBody body = null;
        try {
            if (text != null && !text.isBlank()) {
                body = JsonMapperProvider.getObjectMapper().readValue(text, ZalnetiaExceptionResponseBody.class);
            }
        } catch (IOException e) {
            // not a JSON error body
        }
        if (body == null) {
            body = new ZalnetiaExceptionResponseBody();
            body.setMessage(text);
        }
        if (body.getStatus() == null) {
            body.setStatus(status);
        }
        return switch (status) {
            case 400 -> new ZalnetiaBadRequestException(body, headers, text);
            case 403 -> new ZalnetiaForbiddenException(body, headers, text);
            case 404 -> new ZalnetiaNotFoundException(body, headers, text);
            case 409 -> new ZalnetiaConflictException(body, headers, text);
            case 412 -> new ZalnetiaPreconditionFailedException(body, headers, text);
            case 429 -> new ZalnetiaTooManyRequestsException(body, headers, text);
            case 500 -> new ZalnetiaInternalServerErrorException(body, headers, text);
            case 503 -> new ZalnetiaServiceUnavailableException(body, headers, text);
            default -> GenericServerException.fromResponse(body, headers, text);
        };
    }

    @Override
    public synchronized void close() {
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }
}
