/*
 * Base for cloud storage clients that creates each underlying client lazily, caches it and closes
 * it. One shared Apache HTTP client is built on first use from the proxy settings that a
 * DeferredRunner supplies, kept in clientReference, and used to read a server's clock from the
 * Date response header. The static helpers cache any client type, either in an AtomicReference or
 * per key in a ConcurrentMap. Two threads may both build a client, but only the first one stored
 * is kept. The cached client is dropped and closed through the runner's whenReady callback, or by
 * close(), which runs the subclass's releaseResources before closing the shared client.
 */
package io.zalnetia.objectStorage.clouds;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.objectStorage.HttpProtocol;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public abstract class AbstractCloudClient implements CloudStorage {

    protected static final int DEFAULT_PAGE_SIZE = 1000;

    /**
     * Returns the builder unbuilt. With the proxy disabled it is a plain default builder. The
     * proxy is always reached over HTTP, and its username and password are scoped to the proxy's
     * host and port only.
     */
    private static HttpClientBuilder buildHttpProxyClient(io.zalnetia.objectStorage.proxy.ProxySettings proxySettings) {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        if (proxySettings.isProxyEnabled()) {
            HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort(),
                    HttpProtocol.HTTP.asString());
            clientBuilder.setProxy(proxy);
            if (proxySettings.hasCredentials()) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(proxySettings.getHost(), proxySettings.getPort()),
                        new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword()));
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }
        return clientBuilder;
    }

    private static CloseableHttpClient buildHttpClient(io.zalnetia.objectStorage.proxy.ProxySettings proxySettings) {
        return buildHttpProxyClient(proxySettings).build();
    }

    /**
     * Null until the first getSharedClient call, and set back to null by close() or by the runner
     * callback registered in getOrCreateClient.
     */
    private final AtomicReference<CloseableHttpClient> clientReference = new AtomicReference<>(null);

    /**
     * The runner source is only consulted when nothing is cached yet, so later calls get the
     * cached client even if the proxy settings have changed since.
     */
    private CloseableHttpClient getSharedClient(Supplier<io.zalnetia.objectStorage.proxy.DeferredRunner> threadFactory) {
        return getOrCreateClient(clientReference, threadFactory, AbstractCloudClient::buildHttpClient, CloseableHttpClient::close);
    }

    @SuppressFBWarnings(value = "HTTP_PARAMETER_POLLUTION", justification = "Endpoint is the configured cloud provider endpoint; no query parameters are built from external input")
    protected final long fetchServerTimeMillis(String testEndpoint, Supplier<io.zalnetia.objectStorage.proxy.DeferredRunner> threadFactory) {
        CloseableHttpClient httpClient = getSharedClient(threadFactory);
        HttpGet testRequest = new HttpGet(testEndpoint);

        long serverEpochTime;
        try {
            CloseableHttpResponse response = httpClient.execute(testRequest);
            response.close();
            String dateAsString = null;
            var responseHeaders = response.getAllHeaders();
            // The match on "Date" is exact and case-sensitive. If the header appears more than
            // once, the last value wins.
            for (var singleHeader : responseHeaders) {
                if (singleHeader.getName().equals("Date")) {
                    dateAsString = singleHeader.getValue();
                }
            }
            if (dateAsString == null) {
                return -1;
            }
            // DateUtils.parseDate returns null for a value in none of the date formats it knows,
            // hence the second -1 case.
            java.util.Date serverDate = DateUtils.parseDate(dateAsString);
            if (serverDate == null) {
                return -1;
            }
            serverEpochTime = serverDate.getTime();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return serverEpochTime;
    }

    protected static long parseHttpDate(String httpDate) {
        // The caller must pass a date DateUtils recognizes. Otherwise parseDate yields null and
        // getTime throws NullPointerException, rather than this returning -1 as
        // fetchServerTimeMillis does.
        return DateUtils.parseDate(httpDate).getTime();
    }

    @Override
    public final void close() {
        // The finally block closes the shared client even when releaseResources throws. Close
        // errors from the shared client are printed, not thrown.
        try {
            releaseResources();
        } finally {
            closeReference(clientReference, CloseableHttpClient::close);
        }
    }

    /**
     * Subclasses close their own cached clients here, for instance with closeReference or
     * closeAll. It runs before the shared HTTP client is closed.
     */
    protected abstract void releaseResources();

    @FunctionalInterface
    public interface ClientFactory<C, E extends Exception> {
        C createClient(io.zalnetia.objectStorage.proxy.ProxySettings proxyContext) throws E;
    }

    @FunctionalInterface
    public interface ClientCloser<C> {
        void closeClient(C client) throws Exception;

        /**
         * For client types that need nothing done on close.
         */
        static <C> ClientCloser<C> noOpCloser() {
            return client -> {
            };
        }
    }

    protected static <C, E extends Exception> C getOrCreateClient(AtomicReference<C> reference,
                                                                  Supplier<io.zalnetia.objectStorage.proxy.DeferredRunner> runnerSource,
                                                                  ClientFactory<C, E> factory,
                                                                  ClientCloser<C> closer) throws E {
        // Fast path: a cached client is returned without touching the runner source or the
        // factory.
        C existing = reference.get();
        if (existing != null) {
            return existing;
        }

        io.zalnetia.objectStorage.proxy.DeferredRunner runner = runnerSource.get();
        C created = factory.createClient(runner.getContext());
        // compareAndExchange returns the value it found. If threads A and B both saw null, A gets
        // null back and its client is stored, while B gets A's client, closes its own and returns
        // A's.
        C race = reference.compareAndExchange(null, created);
        if (race != null) {
            // Another thread stored its client first; discard ours.
            try {
                closer.closeClient(created);
            } catch (Exception e) {
                System.err.println("Error while closing driver client due to concurrent client creation!");
                e.printStackTrace(System.err);
            }
            return race;
        }

        // Drop and close the cached client when the proxy handle expires.
        runner.whenReady(() -> {
            // compareAndSet(created, null) clears the slot only while it still holds this exact
            // client. A newer client stored after a reset stays in place, and a client close() has
            // already taken is not closed twice.
            C entry = reference.compareAndSet(created, null) ? created : null;
            if (entry != null) {
                try {
                    closer.closeClient(entry);
                } catch (Exception e) {
                    System.err.println("Error while closing driver client via proxy handle expiration!");
                    e.printStackTrace(System.err);
                }
            }
        });
        return created;
    }

    protected static <K, C, E extends Exception> C getOrCreateMapClient(ConcurrentMap<K, C> clients,
                                                                        K key,
                                                                        Supplier<io.zalnetia.objectStorage.proxy.DeferredRunner> runnerSource,
                                                                        ClientFactory<C, E> factory,
                                                                        ClientCloser<C> closer) throws E {
        // Same create-once scheme as getOrCreateClient, kept separately for each key of the map.
        C existing = clients.get(key);
        if (existing != null) {
            return existing;
        }

        io.zalnetia.objectStorage.proxy.DeferredRunner runner = runnerSource.get();
        C created = factory.createClient(runner.getContext());
        // putIfAbsent returns the client already mapped to the key, or null if ours was stored.
        C race = clients.putIfAbsent(key, created);
        if (race != null) {
            // Another thread stored its client first; discard ours.
            try {
                closer.closeClient(created);
            } catch (Exception e) {
                System.err.println("Error while closing driver client due to concurrent client creation!");
                e.printStackTrace(System.err);
            }
            return race;
        }

        // Drop and close the cached client when the proxy handle expires.
        runner.whenReady(() -> {
            // The two-argument remove drops the entry only while the key still maps to this exact
            // client, so a replacement under the same key is left alone.
            C entry = clients.remove(key, created) ? created : null;
            if (entry != null) {
                try {
                    closer.closeClient(entry);
                } catch (Exception e) {
                    System.err.println("Error while closing driver client via proxy handle expiration!");
                    e.printStackTrace(System.err);
                }
            }
        });
        return created;
    }

    protected static <C> void closeReference(AtomicReference<C> reference, ClientCloser<C> closer) {
        // getAndSet(null) takes the client atomically, so when close paths race only one of them
        // gets it and closes it.
        C existing = reference.getAndSet(null);
        if (existing != null) {
            try {
                closer.closeClient(existing);
            } catch (Exception e) {
                System.err.println("Error while closing driver client!");
                e.printStackTrace(System.err);
            }
        }
    }

    protected static <C> void closeAll(ConcurrentMap<?, C> clients, ClientCloser<C> closer) {
        // A failure closing one client is printed and does not stop the others. After clear,
        // pending runner callbacks find no matching entry, so they do not close these clients
        // again.
        clients.values().forEach(client -> {
            try {
                closer.closeClient(client);
            } catch (Exception e) {
                System.err.println("Error while closing driver client!");
                e.printStackTrace(System.err);
            }
        });
        clients.clear();
    }
}
