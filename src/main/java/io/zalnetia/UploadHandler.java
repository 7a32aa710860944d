package io.zalnetia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.directoryService.InodeRefCounter;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationDeletionResult;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationFragment;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.storageService.cache.CachedBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The block-aggregation engine of one namespace. Small cached blocks waiting for upload are
 * gathered into aggregations that are uploaded as one object; blocks too large, or of temporary
 * and system files, are uploaded on their own. Once an aggregation is uploaded its object is
 * recorded in the namespace's aggregation store, and it is kept as a juvenile (uploaded but not yet
 * part of the metadata in the cloud) until the next metadata snapshot carries it.
 */
public class UploadHandler {
    /** The aggregation sizes are configured per data-age bucket; new uploads are in the youngest. */
    private static final String NEW_DATA_BUCKET = "0";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** A stored binary of a file inode: its own object, or its place in an aggregated object. */
    public record BinaryKey(long inode, short chunk, long version, BlockVersionAggregation aggregation) {
        public boolean isAggregated() {
            return aggregation != null;
        }
    }

    private final DirectoryService cloudService;
    private final String namespaceId;
    private final StorageAccessor storageAccessor;
    private final RocksDbMetadataRepository repository;
    private final int instanceId;
    private final Map<String, JuvenileMeta> juveniles = new ConcurrentHashMap<>();

    public UploadHandler(DirectoryService cloudService, String namespaceId, StorageAccessor storageAccessor,
            RocksDbMetadataRepository repository, int instanceId) {
        this.cloudService = cloudService;
        this.namespaceId = namespaceId;
        this.storageAccessor = storageAccessor;
        this.repository = repository;
        this.instanceId = instanceId;
    }

    /** The data of the blocks one after the other, in list order. */
    public static byte[] aggregateBlocks(List<CachedBlock> blocks) throws IOException, NamedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (CachedBlock block : blocks) {
            byte[] data = block.readFullBlock(false);
            if (data == null) {
                throw new IOException("block data missing for " + block.getName());
            }
            out.write(data);
        }
        return out.toByteArray();
    }

    /** The cloud name of a fragment uploaded through a handler: the volume key, ".ag." and the name. */
    public static String fragmentObjectName(String publicKey, String objectName) {
        return publicKey + ".ag." + objectName;
    }

    /** The binaries of every version of a file node (none for folders). */
    public static Set<BinaryKey> collectKeys(FileNode node) {
        Set<BinaryKey> keys = new HashSet<>();
        if (node.isFile() && node.getFileHistory() != null) {
            for (FileVersion version : node.getFileVersions()) {
                for (BlockMetadata block : version.getBlocks().values()) {
                    keys.add(new BinaryKey(block.getObjectInode(), block.getChunk(), block.getVersion(),
                            block.getAggregation()));
                }
            }
        }
        return keys;
    }

    private static int maxAggregationSize() {
        return FileSystemCore.settings.getAggregationSize(NEW_DATA_BUCKET);
    }

    private static int maxAggregatedBlockSize() {
        return FileSystemCore.settings.getAggregationMaxBlockSize(NEW_DATA_BUCKET);
    }

    private static int sizeOf(AggregationRequest request) {
        return request.getTotalSize();
    }

    /** Accepts the queued blocks of the aggregation's volume that can still join it. */
    public Predicate<BlockInfo> createPredicate(AggregationRequest request) {
        int room = maxAggregationSize() - sizeOf(request);
        int maxBlock = maxAggregatedBlockSize();
        return block -> request.getName().equals(block.getName()) && block.getSize() <= maxBlock && block.getSize() <= room;
    }

    /**
     * Adds a block to the open aggregation. Returns null while the aggregation can take more blocks;
     * a complete result once it is full; a pending result when the block could not join, so the
     * open aggregation is uploaded and the block is fed again.
     */
    public AggregationResult aggregateBlock(AggregationRequest request, CachedBlock block, InodeRefCounter inodeTable,
            boolean temporaryFile, boolean systemInode) {
        boolean alone = temporaryFile || systemInode || !FileSystemCore.settings.isAggregateBlocksUploaded()
                || block.getBlockSize() > maxAggregatedBlockSize();
        List<CachedBlock> segments = request.getSegments();
        if (alone || sizeOf(request) + block.getBlockSize() > maxAggregationSize()) {
            if (segments.isEmpty()) {
                return new AggregationResult(new Aggregation(request.getName(), List.of(block), request.getKey(),
                        request.getVersion()), false);
            }
            return new AggregationResult(buildAggregation(request, inodeTable), true);
        }
        request.addSegment(block);
        if (sizeOf(request) >= maxAggregationSize() || segments.size() >= Short.MAX_VALUE) {
            return new AggregationResult(buildAggregation(request, inodeTable), false);
        }
        return null;
    }

    /** Closes the open aggregation with the blocks gathered so far. */
    public Aggregation buildAggregation(AggregationRequest request, InodeRefCounter inodeTable) {
        return new Aggregation(request.getName(), new ArrayList<>(request.getSegments()), request.getKey(),
                request.getVersion());
    }

    /** Records the uploaded aggregated object and gives the aggregation its key. */
    public void onAggregationUploaded(Aggregation aggregation, Instant uploadedAt) {
        // The object is stored under the block version id of its first block, which the cleaner
        // later turns back into the object's name.
        AggregationFragment object = new AggregationFragment(aggregation.getFirstBlockKey(), aggregation.getKey(),
                instanceId, aggregation.getBlocks().size(), aggregation.getUploadMode(), aggregation.getTotalSize(),
                uploadedAt);
        try {
            ZalnetiaPair<AggregationKey, Boolean> added = repository.lookupBlockAggregation(
                    aggregation.getFirstBlockKey(), object);
            aggregation.setId(added.getK());
        } catch (DetailedException e) {
            throw new IllegalStateException("aggregation store closed: " + e.getMessage(), e);
        }
        juveniles.put(aggregation.getObjectName(),
                new JuvenileMeta(uploadedAt.toEpochMilli(), aggregation.getTotalSize()));
    }

    /** Drops the link of a block that will not be stored in the aggregation after all. */
    public void discardBlockAggregation(BlockVersionAggregation link) {
        if (link == null) {
            return;
        }
        BatchWriter batch = repository.createWriteBatch();
        repository.createBlockAggregation(Set.of(link), batch);
        batch.commit();
    }

    /**
     * Unlinks the binaries in the batch. Returns, by inode, the binaries whose objects are no longer
     * used: the ones stored on their own and those whose aggregated object lost its last link.
     */
    public Map<Long, BinaryKey> purgeFragmentSet(Set<BinaryKey> keys, BatchWriter batch) {
        Map<Long, BinaryKey> purged = new HashMap<>();
        Set<BlockVersionAggregation> links = new HashSet<>();
        for (BinaryKey key : keys) {
            if (key.isAggregated()) {
                links.add(key.aggregation());
            } else {
                purged.put(key.inode(), key);
            }
        }
        if (!links.isEmpty()) {
            AggregationDeletionResult result = repository.createBlockAggregation(links, batch);
            Set<String> removed = new HashSet<>();
            result.getRemoved().keySet().forEach(k -> removed.add(k.toString()));
            for (BinaryKey key : keys) {
                if (key.isAggregated() && removed.contains(key.aggregation().getAggregationId())) {
                    purged.put(key.inode(), key);
                }
            }
        }
        return purged;
    }

    /** The juvenile objects, with the extra ones given, as the snapshot's GC blob. */
    public byte[] serializeMetadata(Map<String, JuvenileMeta> extra) throws IOException {
        ObjectNode root = JSON.createObjectNode();
        Map<String, JuvenileMeta> all = new HashMap<>(juveniles);
        all.putAll(extra);
        all.forEach((name, meta) -> root.putArray(name).add(meta.uploadedAt()).add(meta.size()));
        return JSON.writeValueAsBytes(root);
    }

    private static Map<String, JuvenileMeta> parseGcData(byte[] gcData) {
        Map<String, JuvenileMeta> entries = new HashMap<>();
        if (gcData == null || gcData.length == 0) {
            return entries;
        }
        try {
            JsonNode root = JSON.readTree(gcData);
            for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                entries.put(e.getKey(), new JuvenileMeta(e.getValue().get(0).asLong(), e.getValue().get(1).asInt()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    /** Forgets the juvenile objects when the namespace closes; the last snapshot carries them. */
    public void shutdown() {
        juveniles.clear();
    }

    /** Takes in the juvenile objects of a GC blob read from the cloud. */
    public void addGcData(byte[] gcData) {
        juveniles.putAll(parseGcData(gcData));
    }

    /** Drops the juvenile objects that a GC blob read from the cloud already carried. */
    public void removeGcData(byte[] gcData) {
        juveniles.keySet().removeAll(parseGcData(gcData).keySet());
    }
}
