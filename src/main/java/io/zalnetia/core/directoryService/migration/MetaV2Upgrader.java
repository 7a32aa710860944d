/*
 * Upgrades a namespace from cloud metadata in the version-2 layout. doUpgrade, run by the base
 * class under the cloud lock, takes the namespace write lock and reads the cloud's last-modified
 * fragment ids and the version-2 metadata. It restores key, sequence and state, then rebuilds or
 * merges the LIVE and TRASH roots and fragment trees, depending on whether the namespace has local
 * state or a finished startup. Fragment data is parsed through the base class, which calls
 * deserializeFragment here for each inode record; failures reach upgrade wrapped in
 * VersionNotFoundException.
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

class MetaV2Upgrader extends AbstractMetaUpgrader {

    MetaV2Upgrader(UsageTracker usageTracker, CloudLockManager cloudLock, CloudUploader cloudUploader,
                   StorageAccessor cloudClient) {
        super(2, usageTracker, cloudLock, cloudUploader, cloudClient);
    }

    /**
     * lockWrite is taken before the try, so unlockWrite in the finally runs only once the write
     * lock is held, and it covers every way out, including exceptions.
     */
    @Override
    protected void doUpgrade(DirectoryNamespace namespace, LockType lockType) throws VersionNotFoundException {
        namespace.lockWrite();

        try {
            // Determines the namespace state.
            // - The startup process is completed if namespace build status is NamespaceBuildStatus.STARTUP_FINISHED.
            var hasLocalState = namespace.getMetadataStore().areAllNamespacesReady();
            // Both flags are read once, before anything is merged, so later steps such as
            // markStartupFinished do not change which branches run below.
            var startupCompleted =
                    namespace.getMetadataStore().getBuildStatus().equals(NamespaceBuildStatus.STARTUP_FINISHED);

            Loggers.systemLogger.info(
                    "[UPGRADE V2] -- Starting deserialization process and merging with local info...");

            // check cloud metadata last modified counter
            long[] fragmentIds = fetchLastModified(namespace.getNamespaceId()).getFragmentIds();

            Loggers.systemLogger.info("[UPGRADE V2] -- Reading meta v2 (will backup existing meta v2)...");
            // Reads the metadata only after the fragment ids were fetched; a failure of either
            // cloud call ends the method before the namespace is modified.
            var result = fetchV2Metadata(namespace.getNamespaceId());

            var clientConfig = result.getArchiveInfo();

            // Key, sequence and state are restored before any root or fragment is touched;
            // restoreState gets the ids fetched above.
            Loggers.systemLogger.info("[UPGRADE V2] -- Merging meta info in namespace...");

            // merges the global metadata into the namespace
            namespace.setSyncKey(result.getSecretKey());
            namespace.restoreSequence(clientConfig);
            namespace.restoreState(result.getTimestamp(), clientConfig, fragmentIds);

            // Checked in this order: with local state, cloud roots are merged into memory;
            // otherwise, after a finished startup, roots are updated from the cloud and both trees
            // are loaded from the database; otherwise roots come from the cloud alone. When
            // hasLocalState is true, startupCompleted plays no part here.
            if (hasLocalState) {
                Loggers.systemLogger.info("[UPGRADE V2] -- Merging namespace root nodes from memory and cloud...");
                namespace.getMetadataStore().mergeRootFromJson(clientConfig.getLiveRoot(), FragmentType.LIVE);
                namespace.getMetadataStore().mergeRootFromJson(clientConfig.getTrashRoot(), FragmentType.TRASH);
            } else if (startupCompleted) {
                // Only this branch calls markStartupFinished, after both trees are loaded from the
                // database.
                Loggers.systemLogger.info("[UPGRADE V2] -- Building namespace from DB and cloud...");
                namespace.getMetadataStore().updateRootFromJson(clientConfig.getLiveRoot(), FragmentType.LIVE);
                namespace.getMetadataStore().updateRootFromJson(clientConfig.getTrashRoot(), FragmentType.TRASH);
                namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.LIVE);
                namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.TRASH);
                namespace.getMetadataStore().markStartupFinished();
            } else {
                Loggers.systemLogger.info("[UPGRADE V2] -- Building namespace root nodes from cloud...");
                namespace.getMetadataStore().importRootFromJson(clientConfig.getLiveRoot(), FragmentType.LIVE);
                namespace.getMetadataStore().importRootFromJson(clientConfig.getTrashRoot(), FragmentType.TRASH);
            }

            // GC data is applied on every path and before any fragment data is read.
            Loggers.systemLogger.info("[UPGRADE V2] -- Merging cloud GC object (cloud cleaner)...");
            namespace.applyGcData(clientConfig.getCloudCleaner(), cloudClient);

            // Either flag selects the partial merge; fragments are built from scratch only when
            // the namespace has neither local state nor a finished startup.
            if (startupCompleted || hasLocalState) {

                Loggers.systemLogger.info("[UPGRADE V2] -- Deserializing and merging FHTs...");

                // reset precedes both indexes, and deleteRemotelyMissingNodes runs only after LIVE
                // and TRASH were both merged. The finally flushes deferred downgrades even when
                // parsing throws PlainException.
                try {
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
                // No reset, deletion or flush is done here; each index goes straight to
                // deserializeOnStartup.
                Loggers.systemLogger.info("[UPGRADE V2] -- Building FHTs from cloud...");
                var fragmentIndex = deserializeFragments(clientConfig.getLiveFragmentsData(), FragmentType.LIVE,
                        "on startup");
                namespace.getFragmentDeserializer().deserializeOnStartup(fragmentIndex);
                fragmentIndex = deserializeFragments(clientConfig.getTrashFragmentsData(), FragmentType.TRASH,
                        "on startup");
                namespace.getFragmentDeserializer().deserializeOnStartup(fragmentIndex);
            }


            namespace.getMetadataStore().finishRoots();
            // Runs last on every successful path, using the store's fragment index after
            // finishRoots.
            usageTracker.recalculate(namespace, namespace.getMetadataStore().getFragmentIndex().getFragmentsByType());
        } catch (OutdatedMetadataError | ReasonFailureException | PlainException e) {
            // The wrapped cause is never null, so upgrade does not retry: OutdatedMetadataError
            // ends the upgrade quietly, and the other two fail it.
            throw new VersionNotFoundException(e);
        } finally {
            // end the operation
            namespace.unlockWrite();
        }
    }

    /**
     * Reads one inode record, registers an InodeEntry under its inode number and one Fragment per
     * segment tuple under the fragment key, and returns the entry. The reads follow the tuple
     * order exactly, so adding or dropping one read shifts every later field.
     */
    @Override
    protected InodeEntry deserializeFragment(JsonStreamReader reader, FragmentIndex index) throws IOException {
        // Expected format [inode, nextFragmentIndex, parentKey, [[index, version, writeProof, minKey, ...], ...]]
        reader.startArray();
        long inode = reader.readLong();
        int nextFragmentIndex = reader.readInt();
        String parentKey = reader.readString();

        System.out.println("<<<<<<<<<<<<<<<");
        System.out.println("-- DESERIALIZE FRAGMENT TO UPGRADE");
        System.out.println("-- inode = " + inode);
        System.out.println("-- next fragment index = " + nextFragmentIndex);
        System.out.println("-- parentKey = " + parentKey);
        System.out.println();

        // The entry is registered before its segment list is read, so an inode whose list is empty
        // still appears in the index.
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
            reader.endArray();

            // This layout has no file or data-object counts, so the last three counters are 0. For
            // inode 7, tuple [0, 5, 9, "a", "m", 120, 30, 0, 0] yields Fragment(7, 0, 5, 9,
            // parentKey, bounds a to m, 120, 30, 0, 0, 0, 0, 0).
            Fragment fragment = new Fragment(inode, segmentIndex, version, writeProof, parentKey,
                    new StringBounds(minKey, maxKey), namespaceSize, versioningSize, nextDtimeToExpire, lastModified,
                    0, 0, 0);
            index.getFragmentsByName().put(fragment.getKey(), fragment);
            // A null parentKey means no parent link. deserializeTree reads a parent node before
            // its children, and a parentKey not yet in the map is skipped without error.
            if (parentKey != null) {
                Fragment parentFragment = index.getFragmentsByName().get(parentKey);
                if (parentFragment != null) {
                    parentFragment.addChildKey(fragment.getKey());
                }
            }

            // Also records the segment's index and key bounds on the inode entry.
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
            System.out.println();
        }
        reader.endArray();

        reader.endArray();

        System.out.println(">>>>>>>>>>>>>>>");

        return currentInode;
    }

    /**
     * isOk returns the Result; OUTDATED_VERSION throws OutdatedMetadataError, which ends upgrade
     * without an error; any other type throws ReasonFailureException, which fails the upgrade.
     */
    private Result fetchV2Metadata(String namespaceId) throws OutdatedMetadataError, ReasonFailureException {
        Result result = cloudClient.downloadMetadataV2Sync(namespaceId, true);
        if (result.isOk()) {
            return result;
        } else if (result.getType().equals(Result.Type.OUTDATED_VERSION)) {
            throw new OutdatedMetadataError();
        } else {
            throw new ReasonFailureException("Could not read metadata with V2 format from the clouds!");
        }
    }

}
