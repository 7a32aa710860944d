package io.zalnetia.core.directoryService;

/**
 * The serialization value of a stored directory: the header numbers, the parsed node tree and
 * the trailer numbers, as {@link DirectoryMetadataCodec#deserialize} reads them. A number absent
 * from the stored data is -1.
 */
public record DirectoryState(long snapshots, int codeVersion, long unusedStorage, long usedStorage,
                             BuildContext tree, int leaves, int ops, long treeSize, long totalEntries) {

    public BuildContext getBuildContext() {
        return tree;
    }
}
