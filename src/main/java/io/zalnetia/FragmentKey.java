package io.zalnetia;

import io.zalnetia.objectStorage.client.ResultCallback;

import java.util.Objects;

/**
 * One fragment download requested from a folder's prefetch cache: the folder, the fragment and
 * the cache epoch it was requested in.
 */
public final class FragmentKey {

    private final String namespace;
    private final String fragmentId;
    private final long offset;
    private final long length;
    private final long epoch;

    FragmentKey(String namespace, String fragmentId, long offset, long length, long epoch) {
        this.namespace = Objects.requireNonNull(namespace);
        this.fragmentId = Objects.requireNonNull(fragmentId);
        this.offset = offset;
        this.length = length;
        this.epoch = epoch;
    }

    /**
     * The key of a fragment within its folder: "id:offset:length".
     */
    public static String buildId(String fragmentId, long offset, long length) {
        return fragmentId + ":" + offset + ":" + length;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getId() {
        return buildId(fragmentId, offset, length);
    }

    long getEpoch() {
        return epoch;
    }

    /**
     * Starts the fragment's download through the client; the callback gets the result.
     */
    public void upload(StorageAccessor client, ResultCallback callback) {
        client.downloadFragmentAsync(true, namespace, fragmentId, offset, length, callback);
    }

    @Override
    public String toString() {
        return namespace + "/" + getId() + "@" + epoch;
    }
}
