/*
 * Stores, fetches, deletes and lists objects in an OpenStack Swift–style object store over plain
 * HTTP with OkHttp, authenticating through a Keystone v3 password request. Each public operation
 * casts the builder's options to MappedCredentialsStorageConfig and obtains the shared
 * OkHttpClient from clientRef. It then gets a token from getAuthToken, which caches one token per
 * key in tokenCache and userCache and renews it when it nears expiry. Next it builds an
 * endpoint/container/object URL and maps the HTTP status to the storage exception types through
 * toExceptionType. For the "Archive" storage class, downloadBytes and objectExists first call
 * getMetadata, which reads the object's retrieval state from a container listing.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.credentials.EndpointSettings;
import io.zalnetia.objectStorage.credentials.OvhCredentialsEntry;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudServiceException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.StorageSdkClientException;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.DeferredRunner;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Cloud client for one provider; one instance holds one HTTP client and the token caches for every
 * container it is used with, so all mutable state lives in the three fields below it.
 */
public class OvhStorageDriver extends AbstractCloudClient {
    /**
     * Public identifier that getProviderName returns and that deleteMatching puts in its error
     * messages.
     */
    public final static String driverId = DriverId.OVH.asString();
    /**
     * Compared with EndpointSettings.getStorageClass() using case-sensitive equals, so only the
     * exact text "Archive" switches downloadBytes, objectExists and getMetadata to their archive
     * paths.
     */
    private static final String archiveStorageClass = "Archive";
    /**
     * Parses and prints the token's expires_at value, which ends in a literal Z; both formatters
     * have six fractional digits and a UTC zone.
     */
    private static final DateTimeFormatter utcMillisFormatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(DateTimeZone.UTC);
    /**
     * Reads the listing's last_modified values, which carry no zone suffix; the UTC zone on the
     * formatter makes Joda read them as UTC rather than local time.
     */
    private static final DateTimeFormatter utcMillisNoZoneFormatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSSSSS").withZone(DateTimeZone.UTC);
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType octetStreamMediaType = MediaType.parse("application/octet-stream");

    /**
     * Starts empty and is filled by the inherited getOrCreateClient through getClient;
     * releaseResources hands the same reference to closeReference.
     */
    private final AtomicReference<OkHttpClient> clientRef = new AtomicReference<>(null);
    /**
     * Keyed by the container name, which every caller passes as the secretKey; the value pairs the
     * X-Subject-Token header (left) with the expires_at text (right).
     */
    private final Map<String, ImmutablePair<String, String>> tokenCache = new ConcurrentHashMap<>();
    /**
     * Holds, per key, the username that the cached token was issued for; getAuthToken writes it in
     * the same step as tokenCache, so a key in tokenCache always has an entry here.
     */
    private final Map<String, String> userCache = new ConcurrentHashMap<>();
    private final CloudProxyManager proxyManager;

    public OvhStorageDriver(CloudProxyManager proxyManager) {
        // Rejects a null manager at construction, so getProxy never has to check it.
        this.proxyManager = Objects.requireNonNull(proxyManager);
    }

    private static OkHttpClient buildHttpClient(ProxySettings proxySettings) {
        // Forces HTTP/1.1 and sets a 10-second connect timeout and 30-second write and read
        // timeouts; these limits hold for every request the driver makes, including
        // authentication.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .protocols(List.of(Protocol.HTTP_1_1))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);

        // With the proxy disabled, the client connects directly and the credential branch below is
        // skipped.
        if (proxySettings.isEnabled()) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, proxySettings.getProxyAddress()));

            if (proxySettings.isAuthRequired()) {
                // OkHttp calls this authenticator when the proxy answers with a challenge; it
                // repeats the failed request with a Basic Proxy-Authorization header built from
                // the configured username and password.
                builder.proxyAuthenticator((Route route, Response response) -> {
                    String credential = Credentials.basic(proxySettings.getUsername(), proxySettings.getPassword());
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                });
            }
        }

        return builder.build();
    }

    /**
     * Posts a Keystone v3 password-auth body and returns (token, expires_at), where the token
     * comes from the X-Subject-Token response header and the expiry from token.expires_at in the
     * JSON body; a non-2xx status throws with a type taken from toExceptionType, and an
     * IOException becomes OTHER_EXCEPTION.
     */
    private static ImmutablePair<String, String> authenticate(OkHttpClient client, String secretKey, MappedCredentialsStorageConfig mappedCredentialsStorageConfig) throws StorageCloudException {
        ObjectMapper mapper = new ObjectMapper();
        // Template whose two placeholders are replaced below; the domain is fixed to Default.
        String requestJson = """
                {
                    "auth": {
                        "identity": {
                            "methods": [
                                "password"
                            ],
                            "password": {
                                "user": {
                                    "name": "<username>",
                                    "domain": {
                                        "name": "Default"
                                    },
                                    "password": "<password>"
                                }
                            }
                        }
                    }
                }""";
        // Credentials are looked up by secretKey, which callers pass as the container name, so
        // each container can map to its own account.
        OvhCredentialsEntry amazonCreds = mappedCredentialsStorageConfig.getCredentialsByName().get(secretKey);
        // Escaping before substitution keeps a quote or backslash in a username or password from
        // breaking the JSON body.
        requestJson = requestJson
                .replace("<username>", escapeJson(amazonCreds.getUsername()))
                .replace("<password>", escapeJson(amazonCreds.getPassword()));
        // The node's settings may name another identity service.
        String authEndpoint = ((EndpointSettings) mappedCredentialsStorageConfig.getCredentials()).getAuthEndpoint();
        // Without an override in the endpoint settings, the fixed public identity URL is used.
        String url = authEndpoint != null ? authEndpoint : "https://auth.cloud.ovh.net/v3/auth/tokens";
        String token = null;
        try {
            RequestBody requestBody = RequestBody.create(requestJson, jsonMediaType);
            try (Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new StorageCloudException(toExceptionType(response.code()), "OVHDriver: authentication failed, status code = " + response.code());
                }
                // The body is parsed before the headers are scanned, so a body without
                // token.expires_at fails before any token is taken.
                JsonNode rootNode = mapper.readTree(response.body().string());
                String expiresAt = rootNode.get("token").get("expires_at").textValue();
                Headers headers = response.headers();
                // Header names are matched ignoring case; if the header is absent, token stays
                // null and the pair is still returned and cached.
                for (String name : headers.names()) {
                    if (name.equalsIgnoreCase("X-Subject-Token")) {
                        token = headers.values(name).getFirst();
                    }
                }
                return ImmutablePair.of(token, expiresAt);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHDriver: error creating client - " + e.getMessage());
        }
    }

    // Escapes a value for use inside a JSON string literal.
    private static String escapeJson(String value) {
        // quoteAsString returns the escaped characters without surrounding quotes, so the
        // template's own quotes enclose the value; for example, a"b becomes a\"b.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    private OkHttpClient getClient(MappedCredentialsStorageConfig mappedCredentialsStorageConfig) {
        // Passes clientRef, a supplier of the proxy runner, buildHttpClient as the factory and a
        // no-op closer to the inherited getOrCreateClient, so all operations share one client held
        // in clientRef.
        return getOrCreateClient(this.clientRef, () -> getProxy(mappedCredentialsStorageConfig), OvhStorageDriver::buildHttpClient, ClientCloser.noOpCloser());
    }

    private DeferredRunner getProxy(MappedCredentialsStorageConfig mappedCredentialsStorageConfig) {
        // The runner always comes from the manager given to the constructor; the config argument
        // is not consulted.
        return this.proxyManager.getDeferredRunner();
    }

    // Re-authenticates when no token is cached, it is about to expire or the username changed.
    private synchronized String getAuthToken(OkHttpClient client, String secretKey, MappedCredentialsStorageConfig mappedCredentialsStorageConfig) throws StorageCloudException, IOException {
        // The method is synchronized, so two threads asking for the same key cannot both see an
        // empty cache and authenticate twice; it also serializes lookups for different keys.
        ImmutablePair<String, String> tokenAndExpiration = tokenCache.get(secretKey);
        // Read on every call so a credentials change for the same key is detected against
        // userCache.
        String username = mappedCredentialsStorageConfig.getCredentialsByName().get(secretKey).getUsername();
        if (tokenAndExpiration == null) {
            tokenAndExpiration = authenticate(client, secretKey, mappedCredentialsStorageConfig);
            tokenCache.put(secretKey, tokenAndExpiration);
            userCache.put(secretKey, username);
        } else {
            String cachedKey = userCache.get(secretKey);
            // Renews when isExpiringSoon reports under five minutes left or the configured
            // username differs from the one the token was issued for; renewal replaces both cache
            // entries together.
            if (isExpiringSoon(tokenAndExpiration.getRight()) || !cachedKey.equals(username)) {
                tokenAndExpiration = authenticate(client, secretKey, mappedCredentialsStorageConfig);
                tokenCache.put(secretKey, tokenAndExpiration);
                userCache.put(secretKey, username);
            }
        }

        return tokenAndExpiration.getLeft();
    }

    // True when fewer than five minutes remain before the given expiry time.
    private static boolean isExpiringSoon(String dateTimeString) {
        // Both instants pass through the same formatter, so the current time is truncated to the
        // formatter's precision just as the expiry is.
        DateTime expiry = utcMillisFormatter.parseDateTime(dateTimeString);
        DateTime instant = utcMillisFormatter.parseDateTime(utcMillisFormatter.print(System.currentTimeMillis()));
        // Integer division truncates toward zero: 5 min 59 s left gives 5 and keeps the token, 4
        // min 59 s gives 4 and renews, and an expired token (for example −30 s) gives 0 and also
        // renews.
        if ((expiry.getMillis() - instant.getMillis()) / 1000 / 60 < 5) {
            return true;
        }

        return false;
    }

    /**
     * Fetches the token and prepares the PUT at open time but sends nothing; the returned
     * UploadOperation sends it in doRun and can abort it through doCancel.
     */
    @Override
    public UploadOperation openUploadStream(CloudClientBuilder cloudClientBuilder) throws StorageCloudException, StorageException2, StorageFaultException {
        try {
            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();
            OkHttpClient client = getClient(mappedCredentialsStorageConfig);
            // The token is taken when the stream is opened, not when doRun executes, so the
            // request carries whatever token was valid at open time.
            String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
            String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + cloudClientBuilder.getObjectName();

            // RequestBodies wraps the data with the throttled streams from the builder so the
            // upload speed follows the configured limits.
            final RequestBody requestBody = RequestBodies.createRequestBody(
                    cloudClientBuilder.getData(),
                    octetStreamMediaType,
                    cloudClientBuilder.getThrottledStreams());
            // Content-Length is set from the byte array length; the call object is built once and
            // captured by the operation below, so one operation sends at most one request.
            final Call call = client.newCall(new Request.Builder()
                    .url(url)
                    .addHeader("X-Auth-Token", authToken)
                    .addHeader("Content-Length", "" + cloudClientBuilder.getData().length)
                    .put(requestBody)
                    .build());

            return new UploadOperation() {
                @Override
                protected void doRun() throws StorageCloudException, StorageException2, StorageFaultException {
                    // try-with-resources closes the response on every path, including the error
                    // throws below.
                    try(Response response = call.execute()) {
                        int responseCode = response.code();

                        // Any non-2xx status fails the upload; 403 becomes StorageException2 and
                        // the rest are typed by toExceptionType, for example 503 gives
                        // CLOUD_SERVICE_EXCEPTION.
                        if (responseCode < 200 || responseCode > 299) {
                            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                throw new StorageException2("Access Denied!");
                            } else {
                                throw new StorageCloudException(toExceptionType(responseCode), "OVH error code = " + responseCode);
                            }
                        }
                    } catch (SSLPeerUnverifiedException | SocketException ex) {
                        // TLS peer and socket failures become StorageFaultException and all other
                        // I/O errors become OTHER_EXCEPTION, the same split as in the outer
                        // method.
                        ex.printStackTrace();
                        throw new StorageFaultException();
                    } catch (IOException e) {
                        throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "general exception = " + e.getMessage());
                    }
                }

                @Override
                protected void doCancel() {
                    // Cancelling the OkHttp call makes a blocked execute in doRun fail with an
                    // IOException, which doRun reports as OTHER_EXCEPTION.
                    call.cancel();
                }
            };

        } catch (SSLPeerUnverifiedException | SocketException ex) {
            // Reached only by failures during setup, chiefly getAuthToken's network call, since
            // the upload itself is not sent here.
            ex.printStackTrace();
            throw new StorageFaultException();
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "general exception = " + e.getMessage());
        }
    }

    /**
     * Returns the object's bytes on 2xx and null on 404; 403 becomes StorageException2, and for
     * archive objects it refuses to read until getMetadata reports COMPLETED.
     */
    @Override
    public byte[] downloadBytes(CloudClientBuilder cloudClientBuilder) throws StorageCloudException, UnclassifiedStorageException, StorageException2, StorageFaultException {
        try {

            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();

            // The archive check runs only when the builder's cache is disabled; with the cache on,
            // the GET is sent without asking about retrieval state.
            if (!cloudClientBuilder.isCacheEnabled()) {
                if (endpointSettings.getStorageClass().equals(archiveStorageClass)) {
                    RehydrationStatus rehydrationStatus = getMetadata(cloudClientBuilder);
                    // Any state other than COMPLETED (UNDONE or IN_PROGRESS) throws
                    // UnclassifiedStorageException before a token or request is made.
                    if (rehydrationStatus != null && rehydrationStatus.getState() != RehydrationState.COMPLETED) {
                        throw new UnclassifiedStorageException();
                    }
                }
            }

            OkHttpClient client = getClient(mappedCredentialsStorageConfig);
            String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
            String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + cloudClientBuilder.getObjectName();

            try (Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .addHeader("X-Auth-Token", authToken)
                    .get()
                    .build()).execute()) {
                int responseCode = response.code();

                if (responseCode >= 200 && responseCode <= 299) {
                    // The body is read through the throttled streams before try-with-resources
                    // closes the response.
                    return RequestBodies.readResponseBytes(
                            response.body(),
                            cloudClientBuilder.getThrottledStreams()
                    );
                } else {
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new StorageException2("Access Denied!");
                    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        // A missing object is reported as null rather than an exception, so
                        // callers must check the result.
                        return null;
                    }

                    throw new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
                }
            }
        } catch (SSLPeerUnverifiedException | SocketException | StorageFaultException ex) {
            // Socket, TLS and StorageFaultException failures all leave as a new, message-less
            // StorageFaultException.
            throw new StorageFaultException();
        } catch (StorageException2 e) {
            // Every StorageException2 from this method, including one thrown by getMetadata,
            // leaves as "Access Denied!".
            throw new StorageException2("Access Denied!");
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException:: " + e.getMessage());
        }
    }

    /**
     * Sends a DELETE for one object and treats 2xx and 404 as success, so deleting an object that
     * is already gone does not throw.
     */
    @Override
    public void deleteObject(CloudClientBuilder cloudClientBuilder) throws StorageCloudException, StorageException2, StorageFaultException {
        try {
            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();
            OkHttpClient client = getClient(mappedCredentialsStorageConfig);
            String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
            String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + cloudClientBuilder.getObjectName();
            Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .addHeader("X-Auth-Token", authToken)
                    .delete()
                    .build()).execute();

            // The status is copied before the response is closed; only the status is needed, and
            // the body is never read.
            int responseCode = response.code();
            response.close();
            if (responseCode < 200 || responseCode > 299) {
                // A 404 skips both throws; for example, 404 returns normally, 403 throws
                // StorageException2 and 500 throws a CLOUD_SERVICE_EXCEPTION.
                if (response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new StorageException2("Access Denied!");
                    } else {
                        throw new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
                    }
                }
            }
        } catch (SSLPeerUnverifiedException | SocketException ex) {
            throw new StorageFaultException();
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException::" + e.getMessage());
        }
    }

    /**
     * Sends a DELETE for each name in getObjectNames() in the container and throws the first
     * failure after all requests have finished.
     */
    @Override
    public void restoreObject(CloudClientBuilder cloudClientBuilder) throws StorageCloudException, StorageException2, StorageFaultException {
        // Both the container and the objectNames list are required, and the check runs before any
        // network call.
        if (cloudClientBuilder.getContainer() == null || cloudClientBuilder.getObjectNames() == null)
            throw new RuntimeException("Malformed request");
        MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
        EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();
        OkHttpClient client = getClient(mappedCredentialsStorageConfig);
        String authToken;

        try {
            // One token is fetched before the parallel requests and shared by all of them; an
            // IOException here is reported as OTHER_EXCEPTION.
            authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException:: " + e.getMessage());
        }

        // Deletes all keys in parallel and collects the failures.
        Exception[] ex = Arrays.stream(cloudClientBuilder.getObjectNames()).parallel().map(key -> {
            // Each request returns its failure as a value instead of throwing, because the
            // stream's lambda cannot throw checked exceptions; null marks success and is filtered
            // out.
            try {
                String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + key;
                Response response = client.newCall(new Request.Builder()
                        .url(url)
                        .addHeader("X-Auth-Token", authToken)
                        .delete()
                        .build()).execute();

                int responseCode = response.code();
                response.close();
                // Unlike deleteObject, a 404 counts as a failure here.
                if (responseCode < 200 || responseCode > 299) {
                    return new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
                }

                return null;
            } catch (SSLPeerUnverifiedException | SocketException sslPeerUnverifiedException) {
                return new StorageFaultException();
            } catch (IOException e) {
                return new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException::" + e.getMessage());
            }
        }).filter(Objects::nonNull).toArray(Exception[]::new);

        // toArray keeps the order of the names array even on a parallel stream, so ex[0] is the
        // failure of the earliest failing name, not of the first request to fail.
        if (ex.length > 0) {
            if(ex[0] instanceof StorageCloudException) {
                throw (StorageCloudException)ex[0];
            } else if(ex[0] instanceof StorageFaultException) {
                throw (StorageFaultException)ex[0];
            }
            // Reached only if ex[0] is neither of the two types above; it is rewrapped as
            // OTHER_EXCEPTION with the original message.
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex[0].getMessage());
        }
    }

    @Override
    public void setStorageClass(CloudClientBuilder cloudClientBuilder, String storageClass) throws StorageCloudException, StorageException2, StorageFaultException {

    }

    /**
     * Walks the container listing page by page, optionally filtered by prefix and started after a
     * marker, and passes each object's name and size to the predicate with null as the third
     * argument; it returns false as soon as the predicate rejects one and true once every listed
     * object is accepted.
     */
    @Override
    public boolean deleteMatching(CloudClientBuilder cloudClientBuilder, ObjectPredicate predicate) throws StorageCloudException, StorageException2, StorageFaultException {
        if (cloudClientBuilder.getContainer() == null)
            throw new RuntimeException("Malformed request");

        // Must match the literal limit sent in the query below, since the page-full test compares
        // the page size with this value.
        int limit = 1000;
        boolean hasNext = true;
        // The listing starts after the marker when one is given, and from the start otherwise.
        String marker = cloudClientBuilder.getMarker();
        OkHttpClient client = null;

        try {
            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();
            client = getClient(mappedCredentialsStorageConfig);
            String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
            String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer();

            // Pages through the listing; a full page means more may follow.
            while (hasNext) {
                // The URL is parsed again for each page so that the marker from the previous page
                // can be added.
                HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
                builder.addQueryParameter("limit", "1000");
                builder.addQueryParameter("format", "json");

                if (cloudClientBuilder.getPrefix() != null) {
                    builder.addQueryParameter("prefix", cloudClientBuilder.getPrefix());
                }

                if (marker != null) {
                    builder.addQueryParameter("marker", marker);
                }

                Response response = client.newCall(new Request.Builder()
                        .url(builder.build())
                        .addHeader("X-Auth-Token", authToken)
                        .get()
                        .build()).execute();

                int responseCode = response.code();
                // The body is read into a string before close, so the parsing below does not
                // depend on the open response.
                String content = response.body().string();
                response.close();
                if (responseCode >= 200 && responseCode <= 299) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(content);
                    Iterator itr = rootNode.iterator();
                    JsonNode object;

                    while (itr.hasNext()) {
                        object = (JsonNode) itr.next();
                        String objectName = object.get("name").textValue();
                        // The byte count comes from the listing's bytes field; a rejection stops
                        // the walk at once, so later pages are never requested.
                        if (!predicate.apply(objectName, object.get("bytes").longValue(), null)) {
                            return false;
                        }

                        // Moves the marker only after the object is accepted, so the next page
                        // starts after the last accepted name.
                        marker = objectName;
                    }
                    // For example, 2,500 matching objects give pages of 1,000, 1,000 and 500, and
                    // the short page ends the loop; exactly 1,000 objects cost one extra request
                    // that returns an empty page.
                    hasNext = rootNode.size() == limit;
                } else {
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new StorageException2("Access Denied!");
                    } else {
                        throw new StorageCloudException(toExceptionType(responseCode), getProviderName() + " OVHException:: Unexpected response status code: " + responseCode);
                    }
                }
            }
        } catch (Exception e) {
            // StorageException2 and StorageCloudException pass through unchanged; any other
            // exception, such as a parse or I/O error, becomes OTHER_EXCEPTION prefixed with the
            // provider name.
            if (e instanceof StorageException2) {
                throw (StorageException2) e;
            }
            if (e instanceof StorageCloudException) {
                throw (StorageCloudException) e;
            }
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, getProviderName() + " OVHException:: " + e.getMessage());
        }
        return true;
    }

    @Override
    public List<String> listObjectNames(CloudClientBuilder cloudClientBuilder) throws StorageCloudException, StorageException2, StorageFaultException {
        return null;
    }

    /**
     * Checks presence with a HEAD request for normal storage and through getMetadata for the
     * archive class; missing objects in the HEAD path throw rather than return false.
     */
    @Override
    public boolean objectExists(CloudClientBuilder cloudClientBuilder) throws StorageException2, StorageFaultException, StorageCloudException {
        try {
            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();
            // In the archive path, getMetadata either returns a status or throws, so the null
            // check below never skips the state tests for a shown result.
            if (endpointSettings.getStorageClass().equals(archiveStorageClass)) {
                RehydrationStatus rehydrationStatus = getMetadata(cloudClientBuilder);

                // COMPLETED answers true and IN_PROGRESS answers false; UNDONE (sealed) falls
                // through to a GET on the object.
                if (rehydrationStatus != null) {
                    if (rehydrationStatus.getState() == RehydrationState.COMPLETED) {
                        return true;
                    } else if (rehydrationStatus.getState() == RehydrationState.IN_PROGRESS) {
                        return false;
                    }
                }

                // For a sealed object, a 2xx or 429 answer to the GET makes the method return
                // false; any other status throws with its toExceptionType type.
                OkHttpClient client = getClient(mappedCredentialsStorageConfig);
                String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
                String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + cloudClientBuilder.getObjectName();

                Response response = client.newCall(new Request.Builder()
                        .url(url)
                        .addHeader("X-Auth-Token", authToken)
                        .get()
                        .build()).execute();

                int responseCode = response.code();
                response.close();

                if (responseCode >= 200 && responseCode <= 299 || responseCode == 429) {
                    return false;
                }

                throw new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
            } else {
                // For non-archive storage, a HEAD request decides the result.
                OkHttpClient client = getClient(mappedCredentialsStorageConfig);
                String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
                String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + cloudClientBuilder.getObjectName();

                try (Response response = client.newCall(new Request.Builder()
                        .url(url)
                        .addHeader("X-Auth-Token", authToken)
                        .head()
                        .build()).execute()) {
                    int responseCode = response.code();
                    // A 404 here throws a StorageCloudException typed NO_SUCH_KEY through
                    // toExceptionType; the method returns true only on 2xx.
                    if (responseCode < 200 || responseCode > 299) {
                        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            throw new StorageException2("Access Denied!");
                        } else {
                            throw new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
                        }
                    }
                }
                return true;

            }
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException:: " + e.getMessage());
        }
    }

    /**
     * Reports an object's retrieval state: for the archive class it reads policy_retrieval_state
     * from a one-entry container listing, and otherwise it sends a HEAD on the object.
     */
    @Override
    public RehydrationStatus getMetadata(CloudClientBuilder cloudClientBuilder) throws StorageException2, StorageFaultException, StorageCloudException {
        if (cloudClientBuilder.getContainer() == null)
            throw new RuntimeException("Malformed request");

        try {
            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();

            // Archive objects need a listing call because the state arrives as a listing field,
            // requested with policy_extra=true.
            if (endpointSettings.getStorageClass().equals(archiveStorageClass)) {
                OkHttpClient client = getClient(mappedCredentialsStorageConfig);
                String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
                String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer();
                HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
                builder.addQueryParameter("limit", "1");
                builder.addQueryParameter("format", "json");

                // The bucket name is sent as a listing prefix with limit 1, so the first name in
                // the listing that starts with it is checked against the requested name.
                builder.addQueryParameter("prefix", cloudClientBuilder.getObjectName());
                // Asks the listing to include the retrieval-policy fields that are read below.
                builder.addQueryParameter("policy_extra", "true");

                Response response = client.newCall(new Request.Builder()
                        .url(builder.build())
                        .addHeader("X-Auth-Token", authToken)
                        .get()
                        .build()).execute();

                int responseCode = response.code();
                String content = response.body().string();
                response.close();
                if (responseCode >= 200 && responseCode <= 299) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(content);

                    // Only a listing with exactly one entry of the requested name and a known
                    // policy_retrieval_state yields a status. An empty listing or any other state falls through and
                    // throws even on a 2xx response.
                    if (rootNode.size() == 1 && Objects.equals(rootNode.get(0).path("name").textValue(), cloudClientBuilder.getObjectName())) {
                        // For example, a request for "a" when the container holds "a" and "ab"
                        // lists "a" first and matches; if only "ab" exists, the names differ and
                        // no status is returned.
                        JsonNode object = rootNode.get(0);
                        // Case is ignored in the comparisons: sealed gives UNDONE, unsealing gives
                        // IN_PROGRESS and unsealed gives COMPLETED.
                        String policyState = object.get("policy_retrieval_state").textValue();

                        if (policyState.equalsIgnoreCase("sealed")) {
                            return new RehydrationStatus(RehydrationState.UNDONE, null);
                        } else if (policyState.equalsIgnoreCase("unsealing")) {
                            return new RehydrationStatus(RehydrationState.IN_PROGRESS, null);
                        } else if (policyState.equalsIgnoreCase("unsealed")) {
                            // The expiry is the current time plus restoreDays days; a restoreDays
                            // of 3 gives three days from now.
                            return new RehydrationStatus(RehydrationState.COMPLETED, Instant.now().plus(Long.valueOf(cloudClientBuilder.getRestoreDays()), ChronoUnit.DAYS));
                        }
                    }
                }

                // Checked after the success block, so a 2xx without a usable entry skips this and
                // throws the OTHER_EXCEPTION below.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new StorageException2("Access Denied!");
                }

                // Every non-403 failure in the archive path, including 401 or 404, is typed
                // OTHER_EXCEPTION rather than going through toExceptionType.
                throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException:: Unexpected response status code " + responseCode);
            } else {
                OkHttpClient client = getClient(mappedCredentialsStorageConfig);
                String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
                String url = endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer() + "/" + cloudClientBuilder.getObjectName();

                try (Response response = client.newCall(new Request.Builder()
                        .url(url)
                        .addHeader("X-Auth-Token", authToken)
                        .head()
                        .build()).execute()) {
                    int responseCode = response.code();

                    // A non-archive object that exists counts as fully restored, with the same
                    // expiry of now plus restoreDays days.
                    if (responseCode >= 200 && responseCode <= 299) {
                        return new RehydrationStatus(RehydrationState.COMPLETED, Instant.now().plus(Long.valueOf(cloudClientBuilder.getRestoreDays()), ChronoUnit.DAYS));
                    } else {
                        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            throw new StorageException2("Access Denied!");
                        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            // A 404 becomes NOT_EXIST instead of an exception, so callers can tell
                            // a missing object from an access or service error.
                            return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
                        }

                        throw new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
                    }
                }
            }
        } catch (SSLPeerUnverifiedException | SocketException ex) {
            // Socket and TLS failures become StorageFaultException; other I/O errors become
            // OTHER_EXCEPTION. Status exceptions thrown above pass through unchanged.
            throw new StorageFaultException();
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException:: " + e.getMessage());
        }
    }

    @Override
    public void releaseResources() {
        // Uses the same no-op closer as getClient; tokenCache and userCache are not cleared here,
        // so cached tokens survive a release.
        this.closeReference(this.clientRef, ClientCloser.noOpCloser());
    }

    @Override
    public String getProviderName() {
        return driverId;
    }

    /**
     * Lists every object in the container, optionally under a prefix, with its last-modified time
     * in epoch milliseconds, and pairs the list with the server time taken from the last page's
     * Date header.
     */
    @Override
    public ObjectDetails getObjectInfo(CloudClientBuilder cloudClientBuilder) throws StorageCloudServiceException, StorageSdkClientException, StorageFaultException, StorageException2, StorageCloudException {
        if (cloudClientBuilder.getContainer() == null)
            throw new RuntimeException("Malformed request");

        List<ObjectEntry> entries = new LinkedList<>();
        boolean hasMore = true;
        String marker = null;
        // Stays −1 only if no response arrives; each page overwrites it, so the final value comes
        // from the last page fetched.
        long serverTime = -1L;
        try {
            MappedCredentialsStorageConfig mappedCredentialsStorageConfig = (MappedCredentialsStorageConfig) cloudClientBuilder.getOptions();
            EndpointSettings endpointSettings = (EndpointSettings) mappedCredentialsStorageConfig.getCredentials();
            OkHttpClient client = getClient(mappedCredentialsStorageConfig);
            String authToken = getAuthToken(client, cloudClientBuilder.getContainer(), mappedCredentialsStorageConfig);
            // HttpUrl.parse returns null for a malformed endpoint, which is reported as
            // CLOUD_CONFIGURATION_ERROR before any listing request.
            HttpUrl url = HttpUrl.parse(endpointSettings.getEndpoint() + "/" + cloudClientBuilder.getContainer());
            if (url == null) {
                throw new StorageCloudException(StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR, "");
            }

            while (hasMore) {
                HttpUrl.Builder builder = url.newBuilder();
                builder.addQueryParameter("limit", "1000");
                builder.addQueryParameter("format", "json");

                if (cloudClientBuilder.getPrefix() != null) {
                    builder.addQueryParameter("prefix", cloudClientBuilder.getPrefix());
                }

                if (marker != null) {
                    builder.addQueryParameter("marker", marker);
                }

                Response response = client.newCall(new Request.Builder()
                        .url(builder.build())
                        .addHeader("X-Auth-Token", authToken)
                        .get()
                        .build()).execute();

                int responseCode = response.code();
                String timeHeader = response.header("Date");
                String content = response.body().string();
                response.close();
                // The Date header is read before close and parsed with the inherited parseHttpDate
                // even when the status is not 2xx.
                serverTime = parseHttpDate(timeHeader);

                if (responseCode >= 200 && responseCode <= 299) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(content);

                    for (int i = 0; i < rootNode.size(); i++) {
                        JsonNode object = rootNode.get(i);
                        String objectName = object.get("name").textValue();
                        String lastModified = object.get("last_modified").textValue();
                        // last_modified carries no zone, so utcMillisNoZoneFormatter reads it as
                        // UTC; for example, 2000-01-01T00:00:00.000000 becomes 946684800000.
                        DateTime modifiedAt = utcMillisNoZoneFormatter.parseDateTime(lastModified);
                        entries.add(new ObjectEntry(objectName, modifiedAt.getMillis()));
                    }

                    // Entries accumulate across pages, so the last entry is the last name of the
                    // page just read whenever that page was non-empty; an empty page also ends the
                    // loop through the size test below.
                    if (!entries.isEmpty()) {
                        marker = entries.getLast().getName();
                    }

                    // Same page-full rule as deleteMatching: a page of exactly 1,000 entries
                    // triggers another request with the updated marker.
                    hasMore = rootNode.size() == 1000;
                } else {
                    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new StorageException2("Access Denied!");
                    }

                    throw new StorageCloudException(toExceptionType(responseCode), "OVHException:: Unexpected response status code " + responseCode);
                }
            }
        } catch (Exception e) {
            // StorageException2 and StorageCloudException pass through unchanged; any other
            // exception becomes OTHER_EXCEPTION with its message.
            if (e instanceof StorageException2) {
                throw (StorageException2) e;
            }
            if (e instanceof StorageCloudException) {
                throw (StorageCloudException) e;
            }
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "OVHException:: " + e.getMessage());
        }

        return new ObjectDetails(serverTime, entries.toArray(ObjectEntry[]::new));
    }

    /**
     * Maps an HTTP status to an exception type: 401 to INVALID_CREDENTIALS, 403 to
     * CLOUD_CONFIGURATION_ERROR, 404 to NO_SUCH_KEY and 429 to THROTTLING.
     */
    private static StorageCloudExceptionType toExceptionType(int responseCode) {
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return StorageCloudExceptionType.INVALID_CREDENTIALS;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            return StorageCloudExceptionType.NO_SUCH_KEY;
        } else if (responseCode == 429) {
            return StorageCloudExceptionType.THROTTLING;
        } else if (responseCode < 500 || responseCode >= 600) {
            if (responseCode >= 400 && responseCode < 500) {
                return StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR;
            } else {
                return StorageCloudExceptionType.OTHER_EXCEPTION;
            }
        } else {
            return StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION;
        }
    }
}
