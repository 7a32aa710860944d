/*
 * Mutable holder for the parameters of one storage operation, passed to every CloudStorage method.
 * Each with-method stores one field and returns this so calls can be chained, and each getter
 * reads that field back. Only the options are required, at construction. Nothing is validated, and
 * fields never set keep Java defaults: null, false or 0.
 */
package io.zalnetia.objectStorage.clouds;

import io.zalnetia.BaseStorageConfig;
import io.zalnetia.ThrottledStreams;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Map;

public class CloudClientBuilder {
    public static final int DEFAULT_PAGE_SIZE = 1000;
    /**
     * Fixed at construction and returned by getOptions as the same instance. A null value is
     * accepted, since the constructor does no check.
     */
    private final BaseStorageConfig options;
    private boolean cacheEnabled;
    /**
     * Stays false unless withVerifySsl(true) is called.
     */
    private boolean verifySsl;
    private String prefix;
    private String marker;
    private String container;
    private String objectName;
    private String ownerId;
    private String[] objectNames;
    private byte[] data;
    private long timeoutMillis;
    private KeyPair keyPair;
    private Map<String, PublicKey> publicKeys;
    private int restoreDays;
    private ThrottledStreams throttledStreams;
    private String rootPath;
    private PublicKey signingKey;

    public CloudClientBuilder(BaseStorageConfig options) {
        this.options = options;
    }

    /**
     * cacheEnabled, like verifySsl, is false until set.
     */
    public CloudClientBuilder withCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public CloudClientBuilder withVerifySsl(boolean verifySsl) {
        this.verifySsl = verifySsl;
        return this;
    }

    public CloudClientBuilder withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public CloudClientBuilder withMarker(String marker) {
        this.marker = marker;
        return this;
    }

    public CloudClientBuilder withContainer(String container) {
        this.container = container;
        return this;
    }

    public CloudClientBuilder withObjectName(String objectName) {
        this.objectName = objectName;
        return this;
    }

    public CloudClientBuilder withOwnerId(String ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    /**
     * The array is kept by reference, so later changes by the caller show through getObjectNames.
     */
    public CloudClientBuilder withObjectNames(String[] objectNames) {
        this.objectNames = objectNames;
        return this;
    }

    /**
     * The data bytes are kept by reference and getData returns that same array. Changes on
     * either side are shared.
     */
    public CloudClientBuilder withData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * Left unset this is 0, and restoreDays likewise defaults to 0.
     */
    public CloudClientBuilder withTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public CloudClientBuilder withKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
        return this;
    }

    /**
     * The map is stored by reference, like the arrays, so getPublicKeys returns the caller's own
     * map and shares any changes to it.
     */
    public CloudClientBuilder withPublicKeys(Map<String, PublicKey> publicKeys) {
        this.publicKeys = publicKeys;
        return this;
    }

    public CloudClientBuilder withRestoreDays(int restoreDays) {
        this.restoreDays = restoreDays;
        return this;
    }

    public CloudClientBuilder withThrottledStreams(ThrottledStreams throttledStreams) {
        this.throttledStreams = throttledStreams;
        return this;
    }

    public CloudClientBuilder withRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    /**
     * Overwrites any earlier value. Each with-method can be called again and the last call wins.
     */
    public CloudClientBuilder withSigningKey(PublicKey signingKey) {
        this.signingKey = signingKey;
        return this;
    }

    public BaseStorageConfig getOptions() {
        return options;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isVerifySsl() {
        return verifySsl;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMarker() {
        return marker;
    }

    public String getContainer() {
        return container;
    }

    public String getObjectName() {
        return objectName;
    }

    public String[] getObjectNames() {
        return objectNames;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Map<String, PublicKey> getPublicKeys() {
        return publicKeys;
    }

    public int getRestoreDays() {
        return restoreDays;
    }

    public ThrottledStreams getThrottledStreams() {
        return throttledStreams;
    }

    public String getRootPath() {
        return rootPath;
    }

    public PublicKey getSigningKey() {
        return signingKey;
    }
}
