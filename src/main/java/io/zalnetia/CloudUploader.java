package io.zalnetia;

import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.SerializationResult;
import io.zalnetia.core.directoryService.SerializeOptions;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.ObjectKeys;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Writes a namespace to the clouds while the caller holds the namespace's METADATA cloud lock:
 * each fragment with local changes is serialized, the fragment tree naming them is serialized,
 * then each is stored as a fragment object under its next cloud version (the write proof being its
 * serialized length, as downloads expect), then the metadata object naming every fragment is
 * stored under the namespace's next operation counter. Only once that succeeds are the uploaded
 * fragments marked clean and the fragment operations and node deletions recorded before the round
 * pruned.
 */
public final class CloudUploader {
    private final StorageAccessor cloudClient;
    private final VolumeManager volumes;

    public CloudUploader(StorageAccessor cloudClient, VolumeManager volumes) {
        this.cloudClient = Objects.requireNonNull(cloudClient);
        this.volumes = Objects.requireNonNull(volumes);
    }

    /**
     * A frozen namespace (its counter reset) writes nothing. A failed upload throws
     * ReasonFailureException when throwOnFailure is set and is logged otherwise; the counter then
     * stays where it was and the fragments stay dirty.
     */
    public void upload(DirectoryNamespace namespace, boolean frozen, boolean throwOnFailure)
            throws IOException, ReasonFailureException {
        if (frozen) {
            Loggers.systemLogger.warn("Namespace {} is frozen: it is not uploaded", namespace.getNamespaceId());
            return;
        }
        try {
            Volume volume = volumes.getVolumeByKey(namespace.getNamespaceId());
            if (volume == null) {
                throw new ReasonFailureException("No volume for namespace " + namespace.getNamespaceId());
            }
            SerializeOptions options = new SerializeOptions(volume, RollbackService.getRollbackTime(volume), false);
            // The round starts here: a fragment moved or deleted from now on makes the fragment tree
            // serialization throw, before any object is stored, and the next round writes it.
            namespace.getFragmentsTree().markModified(FragmentType.LIVE);
            namespace.getFragmentsTree().markModified(FragmentType.TRASH);
            Map<FragmentUpload, byte[]> payloads = new LinkedHashMap<>();
            Map<String, FragmentUpload> live = uploadFragments(namespace, FragmentType.LIVE, options, payloads);
            Map<String, FragmentUpload> trash = uploadFragments(namespace, FragmentType.TRASH, options, payloads);
            MetadataSnapshot snapshot = namespace.createSnapshot(live, trash, null, Map.of());
            for (Map.Entry<FragmentUpload, byte[]> payload : payloads.entrySet()) {
                // Stored under the complete name a fragment download reads: the volume key, ".fr" and the key.
                Result stored = cloudClient.uploadFragmentSync(namespace.getNamespaceId(), namespace.getNamespaceId()
                        + ObjectKeys.FR_SUFFIX + payload.getKey().getKey(), payload.getKey().getVersion(), payload.getValue().length, payload.getValue());
                if (!stored.isOk()) {
                    throw new ReasonFailureException("Could not upload fragment " + payload.getKey().getKey() + ": " + stored.getType());
                }
            }
            // The object's version is the counter after this operation, so it follows the version
            // restored from the clouds.
            long versionId = namespace.nextCounter() + 1;
            Result result = cloudClient.uploadMetadataSync(namespace.getNamespaceId(), snapshot, versionId);
            if (!result.isOk()) {
                namespace.previousCounter();
                throw new ReasonFailureException("Could not upload namespace metadata to the clouds: " + result.getType());
            }
            namespace.getFragmentsTree().serializeFragment(FragmentType.LIVE, live.values());
            namespace.getFragmentsTree().serializeFragment(FragmentType.TRASH, trash.values());
            namespace.getFragmentsTree().loadTimestamps();
            namespace.getFragmentsTree().flushTimestamps();
            // the objects freed before this upload are now out of the clouds' metadata: they may go
            namespace.flushJournal();
        } catch (ReasonFailureException e) {
            Loggers.systemLogger.error("Could not upload namespace {}", namespace.getNamespaceId(), e);
            if (throwOnFailure) {
                throw e;
            }
        }
    }

    /**
     * A fragment that splits while it is serialized is serialized again, after the fragments split
     * off it. Each payload is kept for the caller to store.
     */
    private Map<String, FragmentUpload> uploadFragments(DirectoryNamespace namespace, FragmentType type,
            SerializeOptions options, Map<FragmentUpload, byte[]> payloads) throws IOException, ReasonFailureException {
        Map<String, FragmentUpload> uploads = new LinkedHashMap<>();
        Deque<Fragment> pending = new ArrayDeque<>(namespace.getMetadataStore().collectDirtyFragments(type));
        while (!pending.isEmpty()) {
            Fragment fragment = pending.pop();
            if (uploads.containsKey(fragment.getKey()) || fragment.getRootNode() == null) {
                continue;
            }
            long localVersion = fragment.getLocalVersion();
            SerializationResult serialized = namespace.getFragmentsTree().serializeFragment(type, fragment, 0L, 0L, options, false);
            switch (serialized.getResultType()) {
                case NEW_FRAGMENTS_CREATED -> {
                    pending.push(fragment);
                    serialized.getFragments().forEach(pending::push);
                }
                case ERROR -> throw new ReasonFailureException("Could not serialize fragment " + fragment.getKey());
                case SUCCESS -> {
                    byte[] payload = serialized.getPayload();
                    long version = fragment.getCloudVersion() + 1;
                    FragmentUpload upload = new FragmentUpload(fragment.getKey(), version, payload.length,
                            fragment.getNamespaceSize(), fragment.getMergeInfo(), localVersion);
                    uploads.put(fragment.getKey(), upload);
                    payloads.put(upload, payload);
                }
            }
        }
        return uploads;
    }
}
