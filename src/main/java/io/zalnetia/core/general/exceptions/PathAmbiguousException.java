package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.model.object.PathCandidate;

import java.util.List;

/**
 * A path matched more than one object (such as several trashed items of the same name). It
 * carries the segment of the path that is ambiguous and one page of the candidates for it, so
 * the client can choose one and page through the rest.
 */
public class PathAmbiguousException extends Exception {

    private final int pathIndex;
    private final int segmentIndex;
    private final String segmentName;
    private final List<PathCandidate> candidates;
    private final int totalCount;
    private final int currentPage;
    private final String nextPageToken;

    public PathAmbiguousException(int pathIndex, int segmentIndex, String segmentName, List<PathCandidate> candidates,
                                  int totalCount, int currentPage, String nextPageToken) {
        super("Path segment '" + segmentName + "' matches " + totalCount + " objects");
        this.pathIndex = pathIndex;
        this.segmentIndex = segmentIndex;
        this.segmentName = segmentName;
        this.candidates = candidates;
        this.totalCount = totalCount;
        this.currentPage = currentPage;
        this.nextPageToken = nextPageToken;
    }

    public int getPathIndex() {
        return pathIndex;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public List<PathCandidate> getCandidates() {
        return candidates;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
