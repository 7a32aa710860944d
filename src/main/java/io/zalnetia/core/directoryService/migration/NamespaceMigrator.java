/*
 * Moves one namespace's metadata into the newer cloud layout under locks, then uploads it.
 * migrateNamespace retries around the local write lock and two cloud locks, and hands
 * mergeCloudMetadata to lockSync as a callback. The callback downloads the last-modified data and
 * the V1 metadata, restores namespace state, and builds root nodes and fragments along a path
 * chosen by how far the namespace is already built, then recalculates usage.
 * deserializeLiveFragments parses the serialized live tree, reusing stored fragments whose cloud
 * version is current and downloading the others only to learn their sizes. Failures inside the
 * callback come back as NoLockAvailableException with a cause, which stops the retry loop.
 */
package io.zalnetia.core.directoryService.migration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.ClientEventHooks;
import io.zalnetia.CloudUploader;
import io.zalnetia.DownloadScheduler;
import io.zalnetia.InodeEntry;
import io.zalnetia.MigrationNamespaceMetadataException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.UsageTracker;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.common.Loggers;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.DirectoryMetadataCodec;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.FragmentIndex;
import io.zalnetia.core.directoryService.cloudLock.CloudLockManager;
import io.zalnetia.core.directoryService.cloudLock.LockType;
import io.zalnetia.core.general.migration.MigrationStep;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;
import io.zalnetia.core.rocksdb.repository.metadata.namespace.NamespaceBuildStatus;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

final class NamespaceMigrator {
    private final VolumeManager volumeService;
    private final UsageTracker usageTracker;
    private final CloudLockManager cloudLockService;
    private final DownloadScheduler downloadScheduler;
    private final CloudUploader cloudUploader;
    private final StorageAccessor cloudClient;

    NamespaceMigrator(
            VolumeManager volumeService,
            UsageTracker usageTracker,
            CloudLockManager cloudLockService,
            DownloadScheduler downloadScheduler,
            CloudUploader cloudUploader,
            StorageAccessor cloudClient) {
        // All six dependencies are checked here, so a missing one fails with NullPointerException
        // at construction rather than partway through a migration.
        this.volumeService = Objects.requireNonNull(volumeService);
        this.usageTracker = Objects.requireNonNull(usageTracker);
        this.cloudLockService = Objects.requireNonNull(cloudLockService);
        this.downloadScheduler = Objects.requireNonNull(downloadScheduler);
        this.cloudUploader = Objects.requireNonNull(cloudUploader);
        this.cloudClient = Objects.requireNonNull(cloudClient);
    }

    /**
     * Each attempt takes the local lock, the old cloud lock, then the new cloud lock, whose
     * callback merges cloud metadata, and then uploads. The new cloud lock and the local lock are
     * released in finally blocks. A NoLockAvailableException with no cause restarts the whole sequence
     * after 0 to 999 ms; any other cause ends the loop.
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random back-off before retrying the cloud lock; not a secret")
    void migrateNamespace(DirectoryNamespace namespace, String volumeId) throws MigrationNamespaceMetadataException {
        var eventMessage = "Migrating metadata for volume '%s'".formatted(volumeId);
        ClientEventHooks.getInstance().onMigrationStep(MigrationStep.METADATA, eventMessage);
        // The namespace is marked MIGRATING before any lock is taken; MIGRATING is the only state
        // this method writes.
        MigrationTracker.volumeStates.put(namespace.getNamespaceId(), MigrationState.MIGRATING);
        Loggers.systemLogger.info("[MIGRATION] Migrating to clouds namespace {} ({})...", namespace.getNamespaceId(), volumeId);
        try {
            do {
                // A NoLockAvailableException from any lock still runs the local unlockWrite in the
                // finally below before the catch decides whether to retry.
                try {
                    namespace.lockWrite();
                    try {
                        Loggers.systemLogger.info("[MIGRATION] Acquiring old cloud lock...");
                        cloudLockService.lockRemote(namespace.getNamespaceId(), LockType.METADATA_BEFORE_30_MIGRATION);
                        // Once the old lock is acquired, lock the new namespace type
                        Loggers.systemLogger.info("[MIGRATION] - Acquiring new cloud lock...");
                        // The try whose finally calls unlockSync starts only after lockSync
                        // returns, so a lockSync that throws is followed by no unlockSync call.
                        cloudLockService.lockSync(namespace, LockType.METADATA, this::mergeCloudMetadata);
                        try {
                            // Final step: upload the migrated namespace
                            Loggers.systemLogger.info("[MIGRATION] - Uploading namespace to cloud...");
                            // An upload failure is logged, then rethrown after unlockSync. Unless
                            // it is a NoLockAvailableException, the outer catch wraps it in
                            // MigrationNamespaceMetadataException.
                            cloudUploader.upload(namespace, namespace.isCounterReset(namespace.getCounter()), true);
                        } catch (Exception e) {
                            Loggers.systemLogger.error("[MIGRATION] Could not upload namespace to cloud!", e);
                            throw e;
                        } finally {
                            Loggers.systemLogger.info("[MIGRATION] - Releasing cloud lock...");
                            cloudLockService.unlockSync(namespace, LockType.METADATA);
                        }
                    } finally {
                        namespace.unlockWrite();
                    }
                    // Reached only after a successful upload and both unlocks; this is the loop's
                    // only normal exit.
                    return;
                } catch (NoLockAvailableException e) {
                    // A null cause means a lock was simply unavailable and is the only case that
                    // loops again. A non-null cause is a real failure and is rethrown for the
                    // outer catches.
                    switch (e.getCause()) {
                        case null -> {
                            // lock not acquired: retry after a random back-off
                            long retryTimeoutMillis = new Random().nextInt(1000);
                            Loggers.systemLogger.warn("[MIGRATION] - Could not acquire cloud lock! Retrying in {}ms", retryTimeoutMillis);
                            try {
                                Thread.sleep(retryTimeoutMillis);
                            } catch (InterruptedException interruption) {
                                // The interrupt flag is restored before the RuntimeException,
                                // which the outer catch wraps, so an interrupted back-off fails
                                // the migration instead of retrying.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(interruption);
                            }
                        }
                        // An OutdatedMetadataError cause, such as fetchMetadataV1 raises on an
                        // OUTDATED_VERSION result, is unwrapped here and caught by the outer
                        // handler. The migration then ends without throwing to the caller.
                        case OutdatedMetadataError e1 -> throw e1;
                        case Exception e1 -> throw e1;
                        // An Error cause is not caught by the outer catch of Exception and reaches
                        // the caller unchanged.
                        case Error e1 -> throw e1;
                        // A Throwable that is neither an Exception nor an Error is wrapped so it
                        // can be thrown, and the outer catch wraps it again.
                        case Throwable t -> throw new RuntimeException(t);
                    }
                }
            } while (true);
        } catch (OutdatedMetadataError outdated) {
            // outdated metadata version: stop without failing
        } catch (Exception e) {
            // Every other exception, including the RuntimeException from the interruption path,
            // becomes MigrationNamespaceMetadataException carrying the volume id.
            throw new MigrationNamespaceMetadataException(volumeId, e);
        }
    }

    /**
     * Callback for lockSync. It reads cloud state, applies it to the namespace, rebuilds root
     * nodes and fragments, commits storage and recalculates the namespace usage from its fragments.
     * beginCloudUpdate is always paired with endCloudUpdate.
     */
    private void mergeCloudMetadata(DirectoryNamespace namespace, LockType type) throws NoLockAvailableException {
        namespace.startUpdate();
        // startUpdate runs before this try, so endUpdate in the finally runs only once startUpdate
        // has returned.
        try {
            // The three flags are read once, before restoreState and the root work change the
            // store, and they steer every branch below.
            boolean trashPolicyEnabled = isTrashPolicyEnabled(namespace);
            boolean builtInMemory = namespace.getMetadataStore().areAllNamespacesReady();
            boolean builtInDb = namespace.getMetadataStore().getBuildStatus().equals(NamespaceBuildStatus.STARTUP_FINISHED);
            Loggers.systemLogger.info("""
                    [MIGRATION] -- Pre-cloud-migration states --
                     - Trash policy enabled     : {}
                     - Namespace built in memory: {}
                     - Namespace built in DB    : {}""", trashPolicyEnabled, builtInMemory, builtInDb);
            // read the metadata last-modified from the clouds
            Loggers.systemLogger.info("[MIGRATION] -- Getting meta last-modified within lock...");
            // Read before the V1 metadata and passed to restoreState with it; a failed read throws
            // ReasonFailureException, which the catch below converts.
            long[] metaLastModified = fetchLastModified(namespace.getNamespaceId()).getFragmentIds();
            // download metadata from clouds
            Loggers.systemLogger.info("[MIGRATION] -- Reading meta v1 within lock (will backup existing meta v1)...");
            // The sync key, sequence and state are restored from this one result before any root
            // or fragment work, and that work reads the same snapshot.
            Result cloudMetadataResult = fetchMetadataV1(namespace.getNamespaceId());
            MetadataSnapshot cloudConfig = cloudMetadataResult.getArchiveInfo();
            Loggers.systemLogger.info("[MIGRATION] -- Merging meta info in namespace...");
            namespace.setSyncKey(cloudMetadataResult.getSecretKey());
            namespace.restoreSequence(cloudConfig);
            namespace.restoreState(cloudMetadataResult.getTimestamp(), cloudConfig, metaLastModified);
            // Memory-built state takes precedence: if every namespace is ready in memory, the
            // cloud root is merged in and nothing is loaded from DB, even when the DB build also
            // finished. With only the DB built, live and trash load from DB and trash's root is
            // derived from live with true. With neither, the live root comes from the cloud alone
            // and trash's root is derived with false.
            if (builtInMemory) {
                Loggers.systemLogger.info("[MIGRATION] -- Merging namespace LIVE root node from memory and cloud...");
                namespace.getMetadataStore().mergeRootFromJson(cloudConfig.getRootNode(), FragmentType.LIVE);
            } else if (builtInDb) {
                Loggers.systemLogger.info("[MIGRATION] -- Building namespace LIVE root node from DB and cloud...");
                namespace.getMetadataStore().updateRootFromJson(cloudConfig.getRootNode(), FragmentType.LIVE);

                Loggers.systemLogger.info("[MIGRATION] -- Building namespace LIVE fragments from DB...");
                namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.LIVE);

                Loggers.systemLogger.info("[MIGRATION] -- Building namespace TRASH root node from DB...");
                namespace.getMetadataStore().setTrashRootFromLive(true);

                Loggers.systemLogger.info("[MIGRATION] -- Building namespace TRASH fragments from DB...");
                namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.TRASH);
            } else {
                Loggers.systemLogger.info("[MIGRATION] -- Building namespace LIVE root node from cloud...");
                namespace.getMetadataStore().importRootFromJson(cloudConfig.getRootNode(), FragmentType.LIVE);

                Loggers.systemLogger.info("[MIGRATION] -- Creating namespace TRASH root node and first fragment...");
                namespace.getMetadataStore().setTrashRootFromLive(false);
            }
            Loggers.systemLogger.info("[MIGRATION] -- Merging cloud GC object (cloud cleaner)...");
            namespace.applyGcData(cloudConfig.getGarbageCollector(), cloudClient);
            Loggers.systemLogger.info("[MIGRATION] -- Deserializing and preparing meta v1 live FHT...");
            // deserializeLiveFragments returns only after every fragment it marked has been
            // fetched and sized, so all three paths below start from complete sizes.
            FragmentIndex serialized = deserializeLiveFragments(cloudConfig.getLiveTree(), namespace);
            // Trash policy is checked before DB state. With a policy, live fragments are fully
            // rebuilt and remotely missing nodes deleted, whatever the DB holds. Without one, an
            // existing DB gets a partial update; otherwise the index seeds startup.
            // flushDeferredDowngrades is in finally so deferred work is flushed even when
            // deserialization throws.
            if (trashPolicyEnabled) {
                Loggers.systemLogger.info("[MIGRATION] -- Fully building/updating live fragments and migrating trash fragments from cloud...");
                // Trash policy enabled => full build of live & trash
                try {
                    namespace.getFragmentDeserializer().reset();
                    namespace.getFragmentDeserializer().deserializeFully(serialized, true);
                    namespace.getFragmentDeserializer().deleteRemotelyMissingNodes();
                } finally {
                    namespace.getFragmentDeserializer().flushDeferredDowngrades();
                }
            } else if (builtInDb) {
                Loggers.systemLogger.info("[MIGRATION] -- Partially updating live fragments from cloud (DB exists)...");
                // Trash policy disabled, but DB exists => partial update only
                try {
                    namespace.getFragmentDeserializer().reset();
                    namespace.getFragmentDeserializer().deserializePartially(serialized);
                    namespace.getFragmentDeserializer().deleteRemotelyMissingNodes();
                } finally {
                    namespace.getFragmentDeserializer().flushDeferredDowngrades();
                }
            } else {
                Loggers.systemLogger.info("[MIGRATION] -- Starting up from cloud (DB does not exist)...");
                // no DB => start up from cloud
                namespace.getFragmentDeserializer().deserializeOnStartup(serialized);
            }
            namespace.getMetadataStore().markStartupFinished();
            // Usage is recalculated only after markStartupFinished, from the store's fragment
            // index grouped by type.
            usageTracker.recalculate(namespace, namespace.getMetadataStore().getFragmentIndex().getFragmentsByType());
        } catch (OutdatedMetadataError | ReasonFailureException | PlainException olderVersion) {
            // These three checked failures become a NoLockAvailableException with a cause, which
            // migrateNamespace treats as final rather than retryable. Other runtime exceptions,
            // such as the missing-volume one, are not converted here.
            throw new NoLockAvailableException(olderVersion);
        } finally {
            namespace.endUpdate();
        }
    }

    /**
     * A missing volume is logged and ends the callback with RuntimeException. The policy counts as
     * enabled only with a trash config whose days exceed 0, so 0 means disabled.
     */
    private boolean isTrashPolicyEnabled(DirectoryNamespace namespace) {
        Volume volume = volumeService.getVolumeByKey(namespace.getNamespaceId());
        if (volume == null) {
            Loggers.systemLogger.error("[MIGRATION] No volume object was found during namespace cloud migration for {}", namespace.getNamespaceId());
            throw new RuntimeException("No volume object was found during namespace cloud migration");
        }
        return volume.getTrashConf() != null && volume.getTrashConf().getDays() > 0;
    }

    /**
     * The first failed download stops the loop with PlainException. IOException and
     * OutdatedMetadataError from parsing or decoding are also turned into PlainException, so
     * mergeCloudMetadata sees a type it converts.
     */
    private FragmentIndex deserializeLiveFragments(byte[] metaLiveTree, DirectoryNamespace namespace) throws PlainException {
        try {
            FragmentIndex index = new FragmentIndex(FragmentType.LIVE);
            Set<String> toRetrieve = new LinkedHashSet<>();
            JsonStreamReader streamReader = new JsonStreamReader(metaLiveTree);
            // One outer array wraps the root node's array and its children list.
            streamReader.startArray(); deserializeFragmentTree(streamReader, index, namespace, toRetrieve); streamReader.endArray();
            // download every fragment marked for size update
            for (String retrieve : toRetrieve) {
                // toRetrieve holds keys built by DirectoryMetadataCodec.formatKey while the index
                // stores fragments under fragment.getKey(); this lookup relies on both giving the
                // same string for a fragment. Keys are visited in the order they were first added.
                Fragment fragment = index.getFragmentsByName().get(retrieve);
                Result downloadResult = downloadScheduler.fetchFragment(namespace.getNamespaceId(), retrieve, fragment.getCloudVersion(), fragment.getWriteProof());
                if (!downloadResult.isOk()) {
                    Loggers.systemLogger.error("[MIGRATION] Could not download fragment {} from clouds for size update", retrieve);
                    throw new PlainException("Could not download fragment from clouds for size update");
                }
                // The decoded namespace size is handed to UsageTracker.addTrash for this fragment,
                // whose size parsing left at -1.
                UsageTracker.addTrash(fragment, readNamespaceSize(downloadResult.getData()));
            }
            return index;
        } catch (IOException e) {
            Loggers.systemLogger.error("[MIGRATION] I/O error while deserializing live fragments", e);
            throw new PlainException("I/O error while deserializing live fragments in migration");
        } catch (OutdatedMetadataError e) {
            Loggers.systemLogger.error("[MIGRATION] Outdated version error while deserializing live fragments", e);
            throw new PlainException("Outdated version error while deserializing live fragments in migration");
        }
    }

    /**
     * Reads one subtree in pre-order and returns its root inode. A subtree is two arrays in a row:
     * the node array, then a list in which each child is again a node array followed by its own
     * children list. Example: [[node1], [[node2], [], [node3], []]] gives node1 with children
     * node2 and node3. Recursion depth grows with tree depth.
     */
    private long deserializeFragmentTree(JsonStreamReader streamReader, FragmentIndex index, DirectoryNamespace namespace, Set<String> toRetrieveFragments) throws IOException {
        InodeEntry root = deserializeFragment(streamReader, index, namespace, toRetrieveFragments);
        streamReader.startArray();
        while (streamReader.hasMoreElements()) {
            long childInode = deserializeFragmentTree(streamReader, index, namespace, toRetrieveFragments);
            System.out.println("ADD CHILD NODE :: current = " + root.getInodeNumber() + ", child = " + childInode);
            // A child is attached only after its own subtree has been fully read, in stream order.
            root.addChild(childInode);
        }
        streamReader.endArray();
        return root.getInodeNumber();
    }

    /**
     * A node array holds the inode, last fragment id, parent key and a list of fragment arrays.
     * Each fragment array holds the fragment id, cloud version, write proof, min key and max key.
     * The node goes into the index by inode and each fragment by key.
     */
    private InodeEntry deserializeFragment(JsonStreamReader streamReader, FragmentIndex index, DirectoryNamespace namespace, Set<String> toRetrieveFragments) throws IOException {
        streamReader.startArray();
        long inode = streamReader.readLong();
        int lastFragmentId = streamReader.readInt();
        String parentKey = streamReader.readString();
        System.out.println("<<<<<<<<<<<<<<<");
        System.out.println("-- DESERIALIZE OLD FRAGMENT");
        System.out.println("-- inode = " + inode);
        System.out.println("-- next fragment index = " + lastFragmentId);
        System.out.println("-- parentKey = " + parentKey);
        System.out.println();
        InodeEntry tree = new InodeEntry(null, inode, lastFragmentId, parentKey);
        index.getEntriesByInode().put(inode, tree);
        streamReader.startArray();
        while (streamReader.hasMoreElements()) {
            streamReader.startArray();
            int fragmentId = streamReader.readInt();
            long version = streamReader.readLong();
            long writeProof = streamReader.readLong();
            String minKey = streamReader.readString();
            String maxKey = streamReader.readString();
            streamReader.endArray();
            // reuse the DB fragment when it is up to date; otherwise schedule a download to refresh its size
            String fragmentKey = DirectoryMetadataCodec.formatKey(inode, fragmentId);
            // There are three cases by the DB copy. With none, sizes and expiry are unknown and
            // the creation time is now. With a DB cloud version below the stream's, the size is
            // re-read but versioning size, expiry and last-modified are kept. With an equal or
            // higher one, everything is reused. Example: DB version 4 with stream version 5
            // downloads again; 5 with 5 reuses.
            Fragment existingFragment = namespace.getMetadataStore().getRepository().getFragment(fragmentKey);
            long fragmentSize, versioningSize, nextTimeToExpire, fragmentCreationDate;
            if (existingFragment == null) {
                Loggers.systemLogger.info("[MIGRATION] -- will download fragment {} for size retrieval (no fragment in DB)", fragmentKey);
                // The download is requested now and the key recorded, so deserializeLiveFragments
                // can fetch and size this fragment once parsing ends.
                downloadScheduler.requestDownload(namespace.getNamespaceId(), fragmentKey, version, writeProof);
                toRetrieveFragments.add(fragmentKey);
                fragmentSize = -1L; // will refresh, so no real size
                versioningSize = 0; // will refresh, so no real size
                nextTimeToExpire = 0; // will refresh, so no real value
                fragmentCreationDate = System.currentTimeMillis();
            } else if (existingFragment.getCloudVersion() < version) {
                // fragment in DB is older than the cloud version: download it again
                Loggers.systemLogger.info("[MIGRATION] --- will download fragment {} for size retrieval (fragment in DB is old)", fragmentKey);
                downloadScheduler.requestDownload(namespace.getNamespaceId(), fragmentKey, version, writeProof);
                toRetrieveFragments.add(fragmentKey);
                // size will refresh; the other values are copied from DB
                fragmentSize = -1L;
                versioningSize = existingFragment.getVersioningSize();
                nextTimeToExpire = existingFragment.getNextDtimeToExpire();
                fragmentCreationDate = existingFragment.getLastModified();
            } else {
                // reuse everything as in DB
                fragmentSize = existingFragment.getNamespaceSize();
                versioningSize = existingFragment.getVersioningSize();
                nextTimeToExpire = existingFragment.getNextDtimeToExpire();
                fragmentCreationDate = existingFragment.getLastModified();
            }
            Fragment fragment = new Fragment(inode, fragmentId, version, writeProof, parentKey, new StringBounds(minKey, maxKey), fragmentSize, versioningSize, nextTimeToExpire, fragmentCreationDate, 0, 0L, 0L);
            index.getFragmentsByName().put(fragment.getKey(), fragment);
            // A child link is made only if a fragment with that key was already put into the index
            // earlier in the stream; otherwise no link is made.
            if (parentKey != null) {
                Fragment parentFragment = index.getFragmentsByName().get(parentKey);
                if (parentFragment != null) {
                    parentFragment.addChildKey(fragment.getKey());
                }
            }
            // Records this fragment's key range on the node entry under its fragment id.
            tree.putFragmentEntry(fragmentId, minKey, maxKey);
            System.out.println("-- version = " + version);
            System.out.println("-- index = " + fragmentId);
            System.out.println("-- writeProof = " + writeProof);
            System.out.println("-- minKey = " + minKey);
            System.out.println("-- maxKey = " + maxKey);
            System.out.println("-- ns size = " + fragmentSize);
            System.out.println("-- versioning size = " + versioningSize);
            System.out.println("-- next dtime to expire = " + nextTimeToExpire);
            System.out.println("-- last modified = " + fragmentCreationDate);
            System.out.println();
        }
        streamReader.endArray();
        streamReader.endArray();
        System.out.println(">>>>>>>>>>>>>>>");
        return tree;
    }

    /**
     * Any result that is not ok becomes ReasonFailureException, which mergeCloudMetadata turns
     * into a final NoLockAvailableException.
     */
    private Result fetchLastModified(String namespaceId) throws ReasonFailureException {
        Result result = cloudClient.getLastModifiedSync(namespaceId);
        if (result.isOk()) {
            return result;
        }
        throw new ReasonFailureException("Could not get metadata last-modified from the clouds!");
    }

    /**
     * An OUTDATED_VERSION result maps to OutdatedMetadataError, on which migrateNamespace ends
     * quietly. Any other failure maps to ReasonFailureException.
     */
    private Result fetchMetadataV1(String namespaceId) throws OutdatedMetadataError, ReasonFailureException {
        Result result = cloudClient.downloadMetadataV1Sync(namespaceId, true);
        if (result.isOk()) {
            return result;
        } else if (result.getType().equals(Result.Type.OUTDATED_VERSION)) {
            throw new OutdatedMetadataError();
        } else {
            throw new ReasonFailureException("Could not read metadata with V1 format from the clouds!");
        }
    }

    /**
     * Only the namespace size (the third trailer number, as FragmentSerializer writes it) is taken
     * from the decoded fragment content.
     */
    private static long readNamespaceSize(byte[] config) throws IOException, OutdatedMetadataError {
        // Decoding errors surface as IOException or OutdatedMetadataError, which
        // deserializeLiveFragments converts to PlainException.
        return DirectoryMetadataCodec.deserialize(config).treeSize();
    }
}
