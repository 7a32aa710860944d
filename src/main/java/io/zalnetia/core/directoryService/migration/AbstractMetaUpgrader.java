/*
 * Upgrades one namespace's metadata to a single target format, leaving the format-specific merging
 * and per-node parsing to subclasses. upgrade brackets each attempt with startUpdate and
 * endUpdate, passes doUpgrade to the cloud METADATA lock as its callback, uploads the namespace,
 * then unlocks. It repeats the attempt after a random pause when a VersionNotFoundException
 * arrives with no cause. Subclasses call fetchLastModified for cloud state and
 * deserializeFragments to parse fragment trees; deserializeTree walks each tree and calls back
 * into deserializeFragment for every node.
 */
package io.zalnetia.core.directoryService.migration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.UsageTracker;
import io.zalnetia.CloudUploader;
import io.zalnetia.MigrationNamespaceMetadataException;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.VersionNotFoundException;
import io.zalnetia.InodeEntry;
import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.common.Loggers;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.FragmentIndex;
import io.zalnetia.core.directoryService.cloudLock.CloudLockManager;
import io.zalnetia.core.directoryService.cloudLock.LockType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;

public abstract class AbstractMetaUpgrader {

    private final int version;

    protected final UsageTracker usageTracker;

    protected final CloudLockManager cloudLock;

    protected final CloudUploader cloudUploader;

    protected final StorageAccessor cloudClient;

    AbstractMetaUpgrader(int version, UsageTracker usageTracker, CloudLockManager cloudLock,
                         CloudUploader cloudUploader, StorageAccessor cloudClient) {
        this.version = version;
        this.usageTracker = Objects.requireNonNull(usageTracker);
        this.cloudLock = Objects.requireNonNull(cloudLock);
        this.cloudUploader = Objects.requireNonNull(cloudUploader);
        this.cloudClient = Objects.requireNonNull(cloudClient);
    }

    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random back-off before retrying the cloud lock; not a secret")
    void upgrade(DirectoryNamespace namespace, String namespaceName) throws MigrationNamespaceMetadataException {
        Loggers.systemLogger.info("[UPGRADE v{}] - Upgrading meta on namespace {} ({})...",
                version, namespace.getNamespaceId(), namespaceName);
        try {
            // Only a completed pass returns; a VersionNotFoundException without a cause starts
            // another pass, and every other outcome leaves by an exception.
            while (true) {
                try {
                    namespace.startUpdate();
                    try {
                        Loggers.systemLogger.info("[UPGRADE v{}] - Acquiring cloud lock...", version);
                        // lockSync sits outside the try whose finally unlocks, so unlockSync is
                        // paired only with a lockSync call that returned normally.
                        cloudLock.lockSync(namespace, LockType.METADATA, this::doUpgrade);
                        try {
                            Loggers.systemLogger.info("[UPGRADE v{}] - Uploading namespace to cloud...", version);
                            cloudUploader.upload(namespace, namespace.isCounterReset(namespace.getCounter()), true);
                        } catch (Exception e) {
                            Loggers.systemLogger.error("[UPGRADE v{}] - Could not upload namespace to cloud!", version, e);
                            throw e;
                        } finally {
                            Loggers.systemLogger.info("[UPGRADE v{}] - Releasing cloud lock...", version);
                            cloudLock.unlockSync(namespace, LockType.METADATA);
                        }
                    } finally {
                        namespace.endUpdate();
                    }
                    return;
                } catch (VersionNotFoundException versionNotFound) {
                    // Cases are tested top down, so OutdatedMetadataError must stay ahead of the
                    // broader Exception, Error and Throwable cases.
                    switch (versionNotFound.getCause()) {
                        case null -> {
                            // A null cause is handled as a failed lock attempt: wait a uniform 0
                            // to 999 ms, for example 412, then rerun the whole pass from
                            // startUpdate.
                            long delay = new Random().nextInt(1000);
                            Loggers.systemLogger.warn("[UPGRADE v{}] - Could not acquire cloud lock! Retrying in {}ms",
                                    version, delay);
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException ignore) {

                            }
                        }
                        case OutdatedMetadataError outdatedError -> throw outdatedError;
                        case Exception e -> throw e;
                        // Error causes escape unchanged because only Exception is caught below;
                        // any other Throwable becomes a RuntimeException and so is wrapped below.
                        case Error e -> throw e;
                        case Throwable e -> throw new RuntimeException(e);
                    }
                }
            }
        } catch (OutdatedMetadataError outdatedMetadataError) {
            // skipped when the cloud reports an outdated metadata version
        } catch (Exception e) {
            // Every Exception from the pass other than OutdatedMetadataError, including causes
            // unwrapped from VersionNotFoundException, becomes a
            // MigrationNamespaceMetadataException for this namespace name, with no retry.
            throw new MigrationNamespaceMetadataException(namespaceName, e);
        }
    }

    protected abstract void doUpgrade(DirectoryNamespace namespace, LockType lockType) throws VersionNotFoundException;

    /**
     * Returns the Result only when isOk; any other Result becomes a ReasonFailureException that
     * does not carry its details.
     */
    protected Result fetchLastModified(String namespaceId) throws ReasonFailureException {
        Result result = cloudClient.getLastModifiedSync(namespaceId);
        if (result.isOk()) {
            return result;
        }

        throw new ReasonFailureException("Could not get metadata last-modified from the clouds!");
    }

    /**
     * Expects one outer JSON array holding exactly one tree, and returns a new FragmentIndex of
     * the given type filled by deserializeTree; state only labels the messages. An IOException is
     * logged to both loggers and replaced by a PlainException that carries text only, not the
     * IOException.
     */
    protected FragmentIndex deserializeFragments(byte[] fragmentsData, FragmentType type, String state)
            throws PlainException {
        try {
            var fragmentIndex = new FragmentIndex(type);
            var reader = new JsonStreamReader(fragmentsData);
            reader.startArray();
            deserializeTree(reader, fragmentIndex);
            reader.endArray();
            return fragmentIndex;
        } catch (IOException e) {
            Loggers.systemLogger.error("I/O error while deserializing {} fragments {}", type, state, e);
            Loggers.mergeLogger.error("I/O error while deserializing {} fragments {}", type, state, e);
            throw new PlainException(String.format("I/O error while deserializing %s fragments in %s", type, state));
        }
    }

    /**
     * Reads a node via deserializeFragment, then an array of its subtrees, each written as a node
     * followed by its own child array. It recurses once per depth level and adds each child's
     * inode number to the node. For root 1 with leaves 2 and 3, the input inside the outer array
     * is node1, [node2, [], node3, []], and node 1 gets children 2 and 3.
     */
    protected long deserializeTree(JsonStreamReader reader, FragmentIndex fragmentIndex) throws IOException {
        var currentInode = deserializeFragment(reader, fragmentIndex);
        reader.startArray();
        while (reader.hasMoreElements()) {
            var childInode = deserializeTree(reader, fragmentIndex);
            System.out.println("ADD CHILD NODE :: current = " + currentInode.getInodeNumber() + ", child = " +
                    childInode);
            currentInode.addChild(childInode);
        }
        reader.endArray();

        return currentInode.getInodeNumber();
    }

    protected abstract InodeEntry deserializeFragment(JsonStreamReader reader, FragmentIndex fragmentIndex)
            throws IOException;
}
