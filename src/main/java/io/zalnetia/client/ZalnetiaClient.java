/*
 * Facade that builds six API clients from the same options, authenticator and client handle and
 * hands them out through interface-typed getters. addHeader copies one header into every client's
 * default headers, and close shuts all six down in field order.
 */
package io.zalnetia.client;

import io.zalnetia.ClientHandle;

import org.apache.commons.lang3.StringUtils;

public class ZalnetiaClient implements AutoCloseable {
    private final AuthApi accountApi;
    private final VolumeApi volumeApi;
    private final CachesApiImpl cachesApi;
    private final AnalyticsApi analyticsApi;
    /**
     * The rollback interface is served by a ZalnetiaApiClient instance.
     */
    private final ZalnetiaApiClient rollbackApi;
    private final NotificationsApiImpl notificationsApi;

    public ZalnetiaClient(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        this.accountApi = new AuthApi(options, authenticator, clientHandle);
        this.volumeApi = new VolumeApi(options, authenticator, clientHandle);
        this.cachesApi = new CachesApiImpl(options, authenticator, clientHandle);
        this.analyticsApi = new AnalyticsApi(options, authenticator, clientHandle);
        this.rollbackApi = new ZalnetiaApiClient(options, authenticator, clientHandle);
        this.notificationsApi = new NotificationsApiImpl(options, authenticator, clientHandle);
    }

    public SystemApi getAccountApi() {
        return accountApi;
    }

    public ItemApi getVolumeApi() {
        return volumeApi;
    }

    public CachesApi getCachesApi() {
        return cachesApi;
    }

    public ExchangeApi getAnalyticsApi() {
        return analyticsApi;
    }

    public RecordApi getRollbackApi() {
        return rollbackApi;
    }

    public NotificationsApi getNotificationsApi() {
        return notificationsApi;
    }

    public void addHeader(String key, String value) {
        // Checked once up front, so a bad header is rejected before any client is changed.
        if (StringUtils.isEmpty(key) || value == null) {
            throw new IllegalArgumentException("Invalid header key or value.");
        }

        // Each client keeps its own header map, so a header added here does not reach an
        // authenticator's own client, such as EmailAuthenticator's, which has its own addHeader.
        accountApi.getDefaultHeaders().put(key, value);
        volumeApi.getDefaultHeaders().put(key, value);
        cachesApi.getDefaultHeaders().put(key, value);
        analyticsApi.getDefaultHeaders().put(key, value);
        rollbackApi.getDefaultHeaders().put(key, value);
        notificationsApi.getDefaultHeaders().put(key, value);
    }

    @Override
    public void close() {
        // Clients close in construction order, and an exception from one close leaves the clients
        // after it open.
        accountApi.close();
        volumeApi.close();
        cachesApi.close();
        analyticsApi.close();
        rollbackApi.close();
        notificationsApi.close();
    }
}
