package io.zalnetia;

/**
 * Where a recovered block file sits: the volume folder it is in, the id of the volume that uses
 * that folder (null when none does) and how many folders lie between the volume folder and the
 * file.
 */
public final class PathInfo {
    private final String namespaceId;
    private final String name;
    private final int depth;

    public PathInfo(String namespaceId, String name, int depth) {
        this.namespaceId = namespaceId;
        this.name = name;
        this.depth = depth;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public String getName() {
        return name;
    }

    public int getDepth() {
        return depth;
    }
}
