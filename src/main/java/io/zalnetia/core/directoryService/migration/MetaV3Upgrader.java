/*
 * Upgrades a namespace from cloud metadata in the version-3 layout. doUpgrade, called by the base
 * class under the cloud lock, holds the namespace write lock while it reads the last-modified
 * fragment ids and the version-3 metadata and restores key, sequence and state. It then merges or
 * rebuilds the LIVE and TRASH roots, the upload handler's GC data and the fragment trees,
 * according to whether the namespace has local state or a finished startup. Each inode record is
 * parsed by deserializeFragment, which also carries per-segment file and data-object counts into
 * the fragments.
 */
package io.zalnetia.core.directoryService.migration;

import io.zalnetia.UsageTracker;
import io.zalnetia.CloudUploader;
import io.zalnetia.InodeEntry;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.VersionNotFoundException;
import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.common.Loggers;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.FragmentIndex;
import io.zalnetia.core.directoryService.cloudLock.CloudLockManager;
import io.zalnetia.core.directoryService.cloudLock.LockType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;
import io.zalnetia.core.rocksdb.repository.metadata.namespace.NamespaceBuildStatus;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;

class MetaV3Upgrader extends AbstractMetaUpgrader {

    MetaV3Upgrader(UsageTracker usageTracker, CloudLockManager cloudLock, CloudUploader cloudUploader,
                   StorageAccessor cloudClient) {
        super(3, usageTracker, cloudLock, cloudUploader, cloudClient);
    }

    /**
     * The write lock is taken before the try, so the finally releases it only after it was
     * acquired, on both normal and exceptional exits.
     */
    @Override
    protected void doUpgrade(DirectoryNamespace namespace, LockType lockType) throws VersionNotFoundException {
        namespace.lockWrite();

        try {
            // Determines the namespace state.
            // - The startup process is completed if namespace build status is NamespaceBuildStatus.STARTUP_FINISHED.
            var hasLocalState = namespace.getMetadataStore().areAllNamespacesReady();
            // Computed once before any change, so markStartupFinished later in this method cannot
            // switch a branch.
            var startupCompleted =
                    namespace.getMetadataStore().getBuildStatus().equals(NamespaceBuildStatus.STARTUP_FINISHED);

            Loggers.systemLogger.info(
                    "[UPGRADE V3] -- Starting deserialization process and merging with local info...");

            // check cloud metadata last modified counter
            long[] fragmentIds = fetchLastModified(namespace.getNamespaceId()).getFragmentIds();

            Loggers.systemLogger.info("[UPGRADE V3] -- Reading meta v3 (will backup existing meta v3)...");
            // Downloaded after the fragment ids; a failure of either call ends the method before
            // setSyncKey touches the namespace.
            var result = fetchV3Metadata(namespace.getNamespaceId());

            var clientConfig = result.getArchiveInfo();

            // Key, sequence and state are restored, using the fetched ids, ahead of every root and
            // fragment step.
            Loggers.systemLogger.info("[UPGRADE V3] -- Merging meta info in namespace...");

            // merges the global metadata into the namespace
            namespace.setSyncKey(result.getSecretKey());
            namespace.restoreSequence(clientConfig);
            namespace.restoreState(result.getTimestamp(), clientConfig, fragmentIds);

            // Order matters: local state wins and merges the cloud roots. Without it, a finished
            // startup updates roots from the cloud, loads LIVE and TRASH from the database and
            // marks startup finished. With neither, roots are imported from the cloud only.
            if (hasLocalState) {
                Loggers.systemLogger.info("[UPGRADE V3] -- Merging namespace root nodes from memory and cloud...");
                namespace.getMetadataStore().mergeRootFromJson(clientConfig.getLiveRoot(), FragmentType.LIVE);
                namespace.getMetadataStore().mergeRootFromJson(clientConfig.getTrashRoot(), FragmentType.TRASH);
            } else if (startupCompleted) {
                Loggers.systemLogger.info("[UPGRADE V3] -- Building namespace from DB and cloud...");
                namespace.getMetadataStore().updateRootFromJson(clientConfig.getLiveRoot(), FragmentType.LIVE);
                namespace.getMetadataStore().updateRootFromJson(clientConfig.getTrashRoot(), FragmentType.TRASH);
                namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.LIVE);
                namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.TRASH);
                namespace.getMetadataStore().markStartupFinished();
            } else {
                Loggers.systemLogger.info("[UPGRADE V3] -- Building namespace root nodes from cloud...");
                namespace.getMetadataStore().importRootFromJson(clientConfig.getLiveRoot(), FragmentType.LIVE);
                namespace.getMetadataStore().importRootFromJson(clientConfig.getTrashRoot(), FragmentType.TRASH);
            }

            // Applied on all three root paths and ahead of the GC data and fragment steps below.
            Loggers.systemLogger.info("[UPGRADE V3] -- Merging cloud GC object (cloud cleaner)...");
            namespace.applyGcData(clientConfig.getCloudCleaner(), cloudClient);

            // Either flag selects the partial merge; only a namespace with neither flag builds
            // fragments from scratch.
            if (startupCompleted || hasLocalState) {
                Loggers.systemLogger.info("[UPGRADE V3] -- Deserializing and merging FHTs...");

                // Order in this path: the cloud GC data is removed from the upload handler, the
                // deserializer is reset, LIVE then TRASH are merged, and remotely missing nodes
                // are deleted only after both. The finally flushes deferred downgrades even if any
                // earlier step throws.
                try {
                    namespace.getUploadHandler().removeGcData(clientConfig.getGcData());
                    namespace.getFragmentDeserializer().reset();
                    var fragmentIndex = deserializeFragments(clientConfig.getLiveFragmentsData(), FragmentType.LIVE,
                            "partially");
                    namespace.getFragmentDeserializer().deserializePartially(fragmentIndex);
                    fragmentIndex = deserializeFragments(clientConfig.getTrashFragmentsData(), FragmentType.TRASH,
                            "partially");
                    namespace.getFragmentDeserializer().deserializePartially(fragmentIndex);
                    namespace.getFragmentDeserializer().deleteRemotelyMissingNodes();
                } finally {
                    namespace.getFragmentDeserializer().flushDeferredDowngrades();
                }
            } else {
                // On a fresh build, the cloud GC data is added to the upload handler rather than
                // removed, and there is no reset, deletion or flush.
                Loggers.systemLogger.info("[UPGRADE V3] -- Building FHTs from cloud...");
                namespace.getUploadHandler().addGcData(clientConfig.getGcData());
                var fragmentIndex = deserializeFragments(clientConfig.getLiveFragmentsData(), FragmentType.LIVE
                        , "on startup");
                namespace.getFragmentDeserializer().deserializeOnStartup(fragmentIndex);
                fragmentIndex = deserializeFragments(clientConfig.getTrashFragmentsData(), FragmentType.TRASH,
                        "on startup");
                namespace.getFragmentDeserializer().deserializeOnStartup(fragmentIndex);
            }

            namespace.getMetadataStore().finishRoots();
            // Last step of every successful path, using the fragment index the store holds after
            // finishRoots.
            usageTracker.recalculate(namespace, namespace.getMetadataStore().getFragmentIndex().getFragmentsByType());
        } catch (OutdatedMetadataError | ReasonFailureException | PlainException e) {
            // Wraps with a non-null cause, which upgrade never retries: OutdatedMetadataError is
            // dropped quietly, and the other two fail the upgrade.
            throw new VersionNotFoundException(e);
        } finally {
            // end the operation
            namespace.unlockWrite();
        }
    }

    /**
     * Parses one inode record, keeps an InodeEntry under its inode number and one Fragment per
     * segment tuple under the fragment key, then returns the entry. Each tuple is read by position
     * as eleven fields, so the read order must match the data exactly.
     */
    @Override
    protected InodeEntry deserializeFragment(JsonStreamReader reader, FragmentIndex index) throws IOException {
        // Expected format [inode, nextFragmentIndex, parentKey, [[index, version, writeProof, minKey, ...], ...]]
        reader.startArray();
        long inode = reader.readLong();
        int nextFragmentIndex = reader.readInt();
        String parentKey = reader.readString();

        System.out.println("<<<<<<<<<<<<<<<");
        System.out.println("-- DESERIALIZE FRAGMENT");
        System.out.println("-- inode = " + inode);
        System.out.println("-- next fragment index = " + nextFragmentIndex);
        System.out.println("-- parentKey = " + parentKey);
        System.out.println();

        // Registered before any segment is read, so an inode with an empty segment list is still
        // indexed, with no fragments.
        var currentInode = new InodeEntry(null, inode, nextFragmentIndex, parentKey);
        index.getEntriesByInode().put(inode, currentInode);

        reader.startArray();
        while (reader.hasMoreElements()) {
            /*
             read segment tuple
             - index: int
             - version: long
             - writeProof: long
             - minKey: String
             - maxKey: String
             - nsSize: long
             - verSize: long
             - nextDtimeToExpire: long
             - lastModified: long
             - numOfFiles: int
             - numOfDataObjects: long
            */
            reader.startArray();
            int segmentIndex = reader.readInt();
            long version = reader.readLong();
            long writeProof = reader.readLong();
            String minKey = reader.readString();
            String maxKey = reader.readString();
            long namespaceSize = reader.readLong();
            long versioningSize = reader.readLong();
            long nextDtimeToExpire = reader.readLong();
            long lastModified = reader.readLong();
            int numOfFiles = reader.readInt();
            long numOfDataObjects = reader.readLong();
            reader.endArray();

            // Only the final counter is 0; the file and data-object counts come from the tuple.
            // For inode 7, tuple [0, 5, 9, "a", "m", 120, 30, 0, 0, 4, 6] gives Fragment(7, 0, 5,
            // 9, parentKey, bounds a to m, 120, 30, 0, 0, 4, 6, 0).
            Fragment fragment = new Fragment(inode, segmentIndex, version, writeProof, parentKey,
                    new StringBounds(minKey, maxKey), namespaceSize, versioningSize, nextDtimeToExpire, lastModified,
                    numOfFiles, numOfDataObjects, 0);
            index.getFragmentsByName().put(fragment.getKey(), fragment);
            // No link is made for a null parentKey. deserializeTree reads parents before their
            // children, and a parentKey not found in the map is skipped without error.
            if (parentKey != null) {
                Fragment parentFragment = index.getFragmentsByName().get(parentKey);
                if (parentFragment != null) {
                    parentFragment.addChildKey(fragment.getKey());
                }
            }

            // The inode entry gets the segment's index and key bounds too.
            currentInode.putFragmentEntry(segmentIndex, minKey, maxKey);

            System.out.println("-- version = " + version);
            System.out.println("-- index = " + segmentIndex);
            System.out.println("-- writeProof = " + writeProof);
            System.out.println("-- minKey = " + minKey);
            System.out.println("-- maxKey = " + maxKey);
            System.out.println("-- ns size = " + namespaceSize);
            System.out.println("-- versioning size = " + versioningSize);
            System.out.println("-- next dtime to expire = " + nextDtimeToExpire);
            System.out.println("-- last modified = " + lastModified);
            System.out.println("-- num of files = " + numOfFiles);
            System.out.println("-- num of data objects = " + numOfDataObjects);
            System.out.println();
        }
        reader.endArray();

        reader.endArray();

        System.out.println(">>>>>>>>>>>>>>>");

        return currentInode;
    }

    /**
     * Turns the download Result into one of three outcomes: the Result itself when isOk;
     * OutdatedMetadataError for OUTDATED_VERSION, which ends upgrade without error; or
     * ReasonFailureException for anything else, which fails the upgrade.
     */
    private Result fetchV3Metadata(String namespaceId) throws OutdatedMetadataError, ReasonFailureException {
        Result result = cloudClient.downloadMetadataV3Sync(namespaceId, true);
        if (result.isOk()) {
            return result;
        } else if (result.getType().equals(Result.Type.OUTDATED_VERSION)) {
            throw new OutdatedMetadataError();
        } else {
            throw new ReasonFailureException("Could not read metadata with V3 format from the clouds!");
        }
    }

}
