/*
 * Static helpers for a directory metadata store. They walk NodeCount subtrees to pick where a
 * large directory should be split, build and parse "inodeId.version" keys, and cut oversized child
 * lists down to views of their tails. They also pick the Fragment of a FileNode that a write or
 * rename goes to, and decode a DirectoryState from JSON bytes. deserialize drives that decoding:
 * it reads the envelope, hands the value array to readSerializationValue, then checks the stored
 * per-type metadata with validateNodeMetadata against the field lists of the current classes.
 */
package io.zalnetia.core.directoryService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.NodeCount;
import io.zalnetia.TreeNodeState;
import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.ChildrenBlockEntry;
import io.zalnetia.core.rocksdb.repository.metadata.ChildrenMap;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.SuperBlock;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;

public final class DirectoryMetadataCodec {
    /**
     * Shared by deserialize for every validateNodeMetadata call, where it turns each stored field
     * list into a String array.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * The timeouts below are in milliseconds, e.g. 60 * 1000 = 60000 ms; the size limits further
     * down are in bytes, e.g. 25 * 1024 * 1024 = 26214400.
     */
    public static final int TIMEOUT_60_SECONDS = 60 * 1000;
    public static final int TIMEOUT_45_SECONDS = 45 * 1000;
    public static final int TIMEOUT_30_SECONDS = 30 * 1000;
    public static final int TIMEOUT_25_SECONDS = 25 * 1000;
    public static final int TIMEOUT_100_SECONDS = 100 * 1000;
    public static final int TIMEOUT_50_SECONDS = 50 * 1000;
    public static final int SESSION_TIMEOUT_45_SECONDS = 45 * 1000;
    public static final int MAX_SIZE_25_MB = 25 * 1024 * 1024;
    public static final int MAX_BUFFER_100_MB = 100 * 1024 * 1024;
    public static final int MAX_SIZE_20_MB = 20 * 1024 * 1024;
    public static final int MAX_SIZE_1_MB = 1024 * 1024;
    public static final int MAX_FILE_100_MB = 100 * 1024 * 1024;
    /**
     * trimFragmentList trims only lists of at least TRIM_MIN_ENTRIES and then drops the first
     * TRIM_KEEP_COUNT; tailAfterLimit likewise needs TAIL_MIN_SIZE entries and skips
     * TAIL_SKIP_COUNT names.
     */
    public static final int TRIM_MIN_ENTRIES = 100;
    public static final int TRIM_KEEP_COUNT = 50;
    public static final int TAIL_MIN_SIZE = 1000;
    public static final int TAIL_SKIP_COUNT = 500;

    /**
     * All members are static, so no instances are created.
     */
    private DirectoryMetadataCodec() {
    }

    /**
     * Depth-first search that records in state the child whose deep count is closest to midpoint,
     * replacing the record only on a strictly smaller difference; the start node itself is
     * recorded only through the direct-children limit. A true result stops the whole walk, so the
     * first node met with too many direct children wins over any closer candidate. Example:
     * midpoint 50, child deep count 42, recorded count 10: the difference 8 is below 10, so the
     * child is recorded with 8.
     */
    public static boolean searchClosestNode(NodeCount node, TreeNodeState state, int midpoint, int sizeLimitChildren) {
        // if more than too much direct children, always go for size limit on children
        if(node.getDirectChildren() > sizeLimitChildren) {
            // The recorded count here is the excess over the limit, e.g. 130 direct children
            // against a limit of 100 gives 30.
            state.setNode(node, Math.abs(sizeLimitChildren - node.getDirectChildren()));
            return true;
        }

        for (var child : node.getChildren()) {
            int diff = Math.abs(midpoint - child.getDeepCount());
            if (diff < state.getCount()) {
                state.setNode(child, diff);
            }
            if (searchClosestNode(child, state, midpoint, sizeLimitChildren)) {
                return true;
            }
        }

        return false;
    }

    // COMPLEXITY: T O(n)
    public static void markDescendantsFrom(NodeCount node, TreeNodeState state, int cutoff) {
        // Follows a single path: at each level only the first child whose deep count reaches
        // cutoff is marked with count -1 and descended into. The walk ends at a node with no such
        // child, so state is left holding the deepest node on that path.
        for (var child : node.getChildren()) {
            if(child.getDeepCount() >= cutoff) {
                state.setNode(child, -1);
                markDescendantsFrom(child, state, cutoff);
                return;
            }
        }
    }

    /**
     * Picks the cache key whose position splits the children's weight closest to half.
     * The boolean is true when the weight before the key is not greater than the weight after it.
     */
    public static ZalnetiaPair<Long, Boolean> chooseSplitKey(NodeCount node, NavigableMap<String, CacheValue> cache) {

        // Integer half of the deep count, e.g. 21 gives 10. The cache must be non-empty, since the
        // first value is taken without a check.
        final int centerWeight = node.getDeepCount() / 2;

        var it = cache.values().iterator();
        long bestKey = it.next().getInodeId();
        long previous = bestKey;
        // Cache values are walked in key order, adding weights while the running total stays below
        // the center. A weight is a child's deep count plus one, or 1 for an id that is not a
        // direct child.
        int leftWeight = findChildWeight(bestKey, node.getChildren());

        while(it.hasNext()) {
            final long current = it.next().getInodeId();
            final int currentWeight = findChildWeight(current, node.getChildren());

            // If the loop ends without reaching the center, bestKey stays the first value's id.
            if((leftWeight + currentWeight) < centerWeight) {
                leftWeight += currentWeight;
                previous = current;
            } else {
                // Example: center 10, left weight 7, current weight 5. Taking current misses by 2
                // and stopping before it misses by 3, so current becomes the key; on a tie the
                // previous key is kept.
                final int leftDistance = Math.abs(centerWeight - (leftWeight + currentWeight));
                final int rightDistance = Math.abs(centerWeight - leftWeight);

                if(leftDistance < rightDistance) {
                    leftWeight += currentWeight;
                    bestKey = current;
                } else {
                    bestKey = previous;
                }
                break;
            }
        }

        // recalc left right weight based on best key
        leftWeight = 0;
        int rightWeight = 0;
        boolean flipped = false;
        for(var val : cache.values()) {
            if(val.getInodeId() == bestKey) {
                flipped = true;
                continue;
            }
            if(!flipped) {
                leftWeight += findChildWeight(val.getInodeId(), node.getChildren());
            } else {
                rightWeight += findChildWeight(val.getInodeId(), node.getChildren());
            }

        }

        return new ZalnetiaPair<>(bestKey, leftWeight <= rightWeight);
    }

    private static int findChildWeight(long inode, List<NodeCount> children) {
        for(var child : children) {
            if(child.getInode() == inode) {
                // Adding one counts the child itself on top of its descendants.
                return child.getDeepCount() + 1;
            }
        }
        return 1;
    }

    public static String formatKey(long inodeId, int version) {
        // Example: inode 42 and version 3 give "42.3"; parseKeyId and parseKeyIndex read the two
        // parts back.
        return inodeId + "." + version;
    }

    public static long parseKeyId(String key) {
        if (key == null) return -1;
        // A null key gives -1; a key without a numeric part before the dot throws
        // NumberFormatException.
        return Long.parseLong(key.split("\\.")[0]);
    }

    public static int parseKeyIndex(String key) {
        if (key == null) return -1;
        // A key without a dot throws ArrayIndexOutOfBoundsException, since the split yields only
        // one part.
        return Integer.parseInt(key.split("\\.")[1]);
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null when no trimming is due. Otherwise the result is a subList view backed by the
     * super block's list, so changes to either show in the other; e.g. 120 entries give the 70
     * entries from index 50 on.
     */
    public static List<ChildrenBlockEntry> trimFragmentList(SuperBlock superBlock) {
        int size = superBlock.getChildren().size();
        if (size < TRIM_MIN_ENTRIES) {
            return null;
        }
        return superBlock.getChildren().subList(TRIM_KEEP_COUNT, size);
    }

    public static NavigableMap<String, CacheValue> tailAfterLimit(ChildrenMap childrenMap) {
        if (childrenMap.getEntries().size() < TAIL_MIN_SIZE) {
            return null;
        }

        // Skips the first 500 names in the name set's iteration order and returns the live tailMap
        // view starting at the next name, inclusive. The result is null when the name set has no
        // more than 500 names.
        int skipped = 0;
        for (String key : childrenMap.getNameSet()) {
            if (skipped < TAIL_SKIP_COUNT) {
                skipped++;
                continue;
            }
            return childrenMap.getEntries().tailMap(key, true);
        }
        return null;
    }

    public static String toInternedString(long value) {
        // Equal values give the same String instance, so results can be compared by reference.
        return String.valueOf(value).intern();
    }

    /**
     * Only a node with flat fragments can pick a fragment by child name. getWriteFragmentIndex
     * chooses the index, and a missing fragment at that index is an IllegalStateException.
     */
    public static Fragment getWriteFragment(FileNode rootNode, String childName) {
        if (!rootNode.hasFlatFragments()) {
            throw new IllegalArgumentException(
                    "Node must be a root node to retrieve fragment for write by child name!");
        }
        int fragmentId = rootNode.getWriteFragmentIndex(childName);
        var fragment = rootNode.getFragments().get(fragmentId);
        if (fragment == null) {
            throw new IllegalStateException("Root node does not have a fragment for write by child name!");
        }
        return fragment;
    }

    public static Fragment getRenameFragment(FileNode rootNode, String oldParentName, String newParentName) {
        if (!rootNode.hasFlatFragments()) {
            throw new IllegalArgumentException(
                    "Node must be a root node to retrieve fragment for rename by child name!");
        }
        // Same checks as getWriteFragment, but the index depends on both names.
        int fragmentId = rootNode.getRenameFragmentIndex(oldParentName, newParentName);
        var fragment = rootNode.getFragments().get(fragmentId);
        if (fragment == null) {
            throw new IllegalStateException("Root node does not have a fragment for rename by child name!");
        }
        return fragment;
    }

    /**
     * The fragment that holds the child name of folder: the matching range fragment when the
     * folder is a fragment root with range fragments, otherwise the fragment the folder heads.
     */
    public static Fragment resolveChildFragment(FileNode folder, String childName) {
        if (folder.hasFlatFragments()) {
            return getWriteFragment(folder, childName);
        }
        return folder.getRootFragment();
    }

    public static Fragment resolveRenameFragment(FileNode rootNode, FileNode newParent, String childName) {
        // newParent must have a parent, or this throws NullPointerException. When rootNode is that
        // parent, the rename fragment is picked from newParent's name and childName; otherwise the
        // child's write fragment is used.
        if (rootNode.getInodeId() == newParent.getParent().getInodeId()) {
            return getRenameFragment(rootNode, newParent.getName(), childName);
        }
        return getWriteFragment(rootNode, childName);
    }

    /**
     * Fields may come in any order and unknown ones are skipped; a missing required field or a
     * null field name ends in IOException.
     */
    public static DirectoryState deserialize(byte[] data) throws IOException, OutdatedMetadataError {
        JsonStreamReader r = new JsonStreamReader(data);

        String serializationBuilder = null;
        int codeVersion = -1;
        ObjectNode serializationMetadata = null;
        DirectoryState serializationValue = null;

        r.startObject();
        while (r.hasMoreFields()) {
            String key = r.readFieldName();
            if (key == null) {
                throw new IOException();
            }
            // Required fields: serializationBuilder, codeVersion,
            // serializationMetadata, serializationValue
            switch (key) {
                case "serializationBuilder" -> serializationBuilder = r.readString();
                case "codeVersion" -> codeVersion = r.readInt();
                case "serializationMetadata" -> serializationMetadata = r.readObjectNode();
                // The raw bytes are passed along because ParsedTree.parse takes them as well as
                // the reader.
                case "serializationValue" -> serializationValue = readSerializationValue(data, r);
                default -> r.skipValue();
            }
        }
        r.endObject();

        if (serializationBuilder == null || codeVersion == -1 || serializationMetadata == null || serializationValue == null) {
            throw new IOException();
        }

        // From version 1 up, only version 1 written by MetadataManager is accepted; any other
        // builder or a higher version throws OutdatedMetadataError. A version below 1, other than
        // the -1 rejected above, skips validation and returns the value as read.
        if (codeVersion >= 1) {
            if (codeVersion == 1 && serializationBuilder.equals("MetadataManager")) {
                // every metadata type must match the expected version and field list
                validateNodeMetadata(serializationMetadata, "NodeMetadata", 1, FileNode.getFieldNames(), JSON_MAPPER);
                validateNodeMetadata(serializationMetadata, "FileHistory", 0, FileHistory.fieldNames(), JSON_MAPPER);
                validateNodeMetadata(serializationMetadata, "Inode", 0, Inode.getFieldNames(), JSON_MAPPER);
                validateNodeMetadata(serializationMetadata, "InodeVersion", 0, FileVersion.getFieldNames(), JSON_MAPPER);
                validateNodeMetadata(serializationMetadata, "DataObjectMetadata", 0, BlockMetadata.getFieldNames(), JSON_MAPPER);
            } else {
                throw new OutdatedMetadataError();
            }
        }

        return serializationValue;
    }

    /**
     * Reads a positional array with four parts. First comes a header array of snapshots, code
     * version, unused and used storage, then the tree, then a counts array of leaves, ops, tree
     * size and total entries, then anything else, which is skipped. A short inner array leaves the
     * remaining values at -1 and extra values are skipped, so the read order must match the
     * written order.
     */
    private static DirectoryState readSerializationValue(byte[] data, JsonStreamReader r) throws IOException {
        long snapshots = -1;
        int codeVersion = -1;
        long unusedStorage = -1;
        long usedStorage = -1;
        BuildContext tree = null;
        int leaves = -1;
        int ops = -1;
        long treeSize = -1;
        long totalEntries = -1;

        r.startArray();
        r.startArray();
        if (r.hasMoreElements()) {
            snapshots = r.readLong();
        }
        if (r.hasMoreElements()) {
            codeVersion = r.readInt();
        }
        if (r.hasMoreElements()) {
            unusedStorage = r.readLong();
        }
        if (r.hasMoreElements()) {
            usedStorage = r.readLong();
        }
        while (r.hasMoreElements()) {
            r.skipValue();
        }
        r.endArray();

        // Must come after the header array is closed and before the counts array is opened, since
        // the elements are positional.
        tree = ParsedTree.parse(data, r);

        r.startArray();
        if (r.hasMoreElements()) {
            leaves = r.readInt();
        }
        if (r.hasMoreElements()) {
            ops = r.readInt();
        }
        if (r.hasMoreElements()) {
            treeSize = r.readLong();
        }
        if (r.hasMoreElements()) {
            totalEntries = r.readLong();
        }
        while (r.hasMoreElements()) {
            r.skipValue();
        }
        r.endArray();

        while (r.hasMoreElements()) {
            r.skipValue();
        }
        r.endArray();

        return new DirectoryState(snapshots, codeVersion, unusedStorage, usedStorage, tree,
                leaves, ops, treeSize, totalEntries);
    }

    /**
     * Throws OutdatedMetadataError unless superData holds an object under key whose codeVersion
     * equals expectedVersion and whose fields array equals expectedFields element by element, in
     * order. For example, stored ["b","a"] fails against expected ["a","b"].
     */
    public static void validateNodeMetadata(ObjectNode superData, String key, int expectedVersion,
            String[] expectedFields, ObjectMapper mapper)
            throws OutdatedMetadataError {
        JsonNode node = superData.get(key);
        ObjectNode nodeObj = node != null && node.isObject() ? (ObjectNode) node : null;
        if (nodeObj == null) {
            throw new OutdatedMetadataError();
        }

        JsonNode codeVersionNode = nodeObj.get("codeVersion");
        if (codeVersionNode == null) {
            throw new OutdatedMetadataError();
        }
        // A non-numeric codeVersion becomes -1, which fails the version check unless -1 is
        // expected.
        int codeVersion = codeVersionNode.asInt(-1);

        JsonNode fieldsNode = nodeObj.get("fields");
        if (fieldsNode == null) {
            throw new OutdatedMetadataError();
        }
        String[] fields;
        try {
            // A fields value that cannot be read as a string array is turned into
            // OutdatedMetadataError instead of escaping as IllegalArgumentException.
            fields = mapper.convertValue(fieldsNode, String[].class);
        } catch (IllegalArgumentException e) {
            throw new OutdatedMetadataError();
        }

        if (codeVersion != expectedVersion || fields == null || !Arrays.equals(fields, expectedFields)) {
            throw new OutdatedMetadataError();
        }
    }
}
