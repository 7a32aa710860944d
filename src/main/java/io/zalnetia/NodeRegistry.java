/*
 * Keeps a RepositoryState per name in a concurrent map that ignores case, alongside a
 * case-insensitive set of names marked as deferred. getOrCreate makes or refreshes a state and,
 * for an accessible call, turns a pending deferred mark into the forced flag; remove drops both
 * the state and the mark. Lookups by inode, handle or active code scan every stored state in key
 * order and return the first match or null.
 */
package io.zalnetia;

import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class NodeRegistry {

    private final Map<String, RepositoryState> nodes = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Deferred marks live apart from the map, so a name can be marked before any state exists for
     * it.
     */
    private final Set<String> deferredNames = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    public void put(String name, RepositoryState repositoryState) {
        nodes.put(name, repositoryState);
    }

    public RepositoryState remove(String name) {
        deferredNames.remove(name);
        return nodes.remove(name);
    }

    public RepositoryState get(String name) {
        return nodes.get(name);
    }

    /**
     * Throws InvalidFileHandleException both when no state is stored under the name and when the
     * stored state doesn't accept the given code as active.
     */
    public RepositoryState getOrThrow(String name, long code) throws InvalidFileHandleException {
        var repositoryState = nodes.get(name);
        if (repositoryState == null || !repositoryState.isActiveId(code)) {
            throw new InvalidFileHandleException(name);
        }
        return repositoryState;
    }

    public Set<String> getNames() {
        synchronized (nodes) {
            // Returns a HashSet snapshot, so later map changes don't show in it.
            return new HashSet<>(nodes.keySet());
        }
    }

    public RepositoryState findById(long id) {
        synchronized (nodes) {
            // Linear scan; when several states share an inode, the one whose name comes first in
            // case-insensitive order wins.
            return nodes.values().stream()
                    .filter(v -> v.getMetadata().getInode() == id)
                    .findFirst().orElse(null);
        }
    }

    public RepositoryState findByToken(long token) {
        synchronized (nodes) {
            return nodes.values().stream()
                    .filter(v -> v.getMetadata().getHandle() == token)
                    .findFirst().orElse(null);
        }
    }

    public RepositoryState findByCode(long code) {
        synchronized (nodes) {
            return nodes.values().stream()
                    .filter(v -> v.isActiveId(code))
                    .findFirst().orElse(null);
        }
    }

    public boolean contains(String name) {
        return nodes.containsKey(name);
    }

    public RepositoryState getOrCreate(final String name, final FileNode folderMetadata,
                                       final VolumeConfiguration volumeConfiguration, boolean accessible, boolean readOnly) {
        // volumeConfiguration and readOnly only matter when the state is new; an existing state
        // keeps its own, while its metadata is replaced on every call.
        var repositoryState = nodes.computeIfAbsent(name,
                e -> new RepositoryState(folderMetadata, volumeConfiguration, readOnly));
        repositoryState.setMetadata(folderMetadata);
        // a name marked as deferred is consumed here and forces the state
        if (accessible && unmarkDeferred(name)) {
            // A call with accessible false never reaches unmarkDeferred, so the mark survives for
            // a later call. Example: markDeferred("Docs") then getOrCreate("docs", ..., true)
            // removes the mark and sets forced; a repeat call finds no mark and leaves forced as
            // it was.
            repositoryState.setForced(true);
        }
        return repositoryState;
    }

    public void markDeferred(String name) {
        deferredNames.add(name);
    }

    public boolean unmarkDeferred(String name) {
        return deferredNames.remove(name);
    }

    public boolean isDeferred(String name) {
        return deferredNames.contains(name);
    }

    public boolean isReady(String name) {
        var repositoryState = nodes.get(name);
        if (repositoryState != null) {
            return repositoryState.hasActiveOperations();
        }
        return false;
    }

    public boolean isPaused(String name) {
        var repositoryState = nodes.get(name);
        if (repositoryState != null) {
            return repositoryState.getForced();
        }
        return false;
    }

    public boolean isReadyAndIdle(String name) {
        var repositoryState = nodes.get(name);
        if (repositoryState != null) {
            return repositoryState.hasActiveOperations() && repositoryState.getIdle();
        }
        return false;
    }
}
