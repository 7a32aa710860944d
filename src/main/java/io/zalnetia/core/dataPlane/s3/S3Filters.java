/*
 * Static helpers for S3 listings: a path test for certain folder names, and a version filter.
 * Whenever every non-current version of a node is empty, the filter deletes those versions from
 * the node and saves it.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class S3Filters {
    /**
     * True only when the lower-cased path contains the first substring tested and also one of the
     * folder markers below; "/meta" has no trailing slash, so names such as "/metadata" match too.
     */
    public static boolean isVeeamPath(FileNode fileNode) {
        String path = fileNode.getPath().toLowerCase(Locale.ROOT);
        if (!path.contains("veeam")) {
            return false;
        }

        if (path.contains("/checkpoints/")) {
            return true;
        }
        if (path.contains("/internalcheckpoints/")) {
            return true;
        }
        if (path.contains("/meta")) {
            return true;
        }
        if (path.contains("/data/")) {
            return true;
        }
        return false;
    }

    /**
     * A single version is returned as is. If any non-current version has a size above zero, every
     * version is returned. Otherwise the empty non-current versions are removed and the node is
     * saved, so a listing changes stored metadata, and only the current version is returned. For
     * example, a current version plus two empty ones leaves just the current one.
     */
    public static List<FileVersion> filterVersions(FileNode node, FileSystemCore core) {
        List<FileVersion> all = node.getVersionHistory().getAll();
        if (all.size() == 1) {
            return all;
        }

        FileVersion current = node.getVersionHistory().getCurrent();
        boolean onlyObsolete = true;
        List<FileVersion> obsoleteVersions = new ArrayList<>();
        for (FileVersion fileVersion : all) {
            if (fileVersion.equals(current)) {
                continue;
            }
            if (fileVersion.getSize() > 0) {
                onlyObsolete = false;
                break;
            } else {
                obsoleteVersions.add(fileVersion);
            }
        }
        if (!onlyObsolete) {
            // show all versions
            return all;
        }
        if (!obsoleteVersions.isEmpty()) {
            for (FileVersion obsolete : obsoleteVersions) {
                Loggers.systemLogger.debug("[S3 LIST] cleaning obsolete " +
                        "version for path {} - version {}", node.getPath(), obsolete);
                node.removeVersion(obsolete);
            }
            node.setModified(true);
            core.save(node);
        }
        Loggers.systemLogger.debug("[S3 LIST] Filtered file versions for path {} [{}]", node.getPath(), node.getSize());
        return List.of(current);
    }
}
