package io.zalnetia;

import io.zalnetia.core.directoryService.DirectoryNamespace;

/**
 * The string used by the folder cache when keying nodes: {@code "<namespaceId>_<inode>"}.
 */
final class CacheKeys {

    static String cacheKey(DirectoryNamespace namespace, long inode) {
        return cacheKey(namespace.getNamespaceId(), inode);
    }

    static String cacheKey(String namespaceId, long inode) {
        // "ns1" and 42 give "ns1_42"; splitting at the last underscore recovers both parts.
        return namespaceId + "_" + inode;
    }

    private CacheKeys() {
    }

}
