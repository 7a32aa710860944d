package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.NotADirectoryException;
import io.zalnetia.ObjectVersionHelper;
import io.zalnetia.S3ObjectUtils;
import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.VersioningConfiguration;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * State of one bucket listing while ObjectStore walks the folder tree depth first. fill adds the
 * children of one folder in name order: objects whose key starts with the prefix and sorts after
 * the start-after key, and common prefixes when a delimiter applies. It stops at a folder so the
 * walk can descend into it, and when one entry more than the page holds is found (the page is
 * then truncated). Keys are relative to the bucket path.
 */
public class ListingContext {
    private final int maxEntries;
    private final String startAfter;
    private final String prefix;
    private final String delimiter;
    private final String bucketPath;
    private final BucketVersioningState versioningState;
    private final FileSystemCore core;
    private final boolean withRestoreStatus;
    private final List<BucketObject> objects = new ArrayList<>();
    private final List<String> commonPrefixes = new ArrayList<>();
    private final List<BucketObject> versions;
    private String startMarker = "";
    private final String versionIdMarker;
    private String childMarker;
    private String nextMarker;
    private int level;
    private int count;
    private boolean truncated;

    /**
     * maxEntries is one more than the page size; path is the bucket path joined with the prefix.
     */
    public ListingContext(int maxEntries, String startAfter, String path, String delimiter, String bucketPath,
                          FileSystemCore core, boolean withRestoreStatus) {
        this(maxEntries, startAfter, "", path, delimiter, bucketPath, null, core, withRestoreStatus);
    }

    public ListingContext(int maxEntries, String startAfter, String versionIdMarker, String path, String delimiter,
                          String bucketPath, BucketVersioningState versioningState, FileSystemCore core,
                          boolean withRestoreStatus) {
        this.maxEntries = maxEntries;
        this.startAfter = startAfter == null ? "" : startAfter;
        this.versionIdMarker = versionIdMarker == null ? "" : versionIdMarker;
        this.bucketPath = bucketPath;
        this.prefix = relative(path);
        this.delimiter = delimiter == null ? "" : delimiter;
        this.versioningState = versioningState;
        this.core = core;
        this.withRestoreStatus = withRestoreStatus;
        this.versions = versioningState != null ? new ArrayList<>() : null;
    }

    private String relative(String path) {
        return path.length() > bucketPath.length() ? path.substring(bucketPath.length() + 1) : "";
    }

    /**
     * Adds the children of the folder at path whose names sort after the start marker, or from
     * fromName on when it is given. Returns true when every child was handled, false when it
     * stopped at a folder to descend into or at the end of the page.
     */
    public boolean fill(String path, String fromName) throws RequestException, MetadataNotFoundException,
            NotADirectoryException, OperationNotAllowedException {
        List<FileNode> children = new ArrayList<>(core.listChildren(path));
        children.sort(Comparator.comparing(FileNode::getName));
        for (FileNode child : children) {
            String name = child.getName();
            String childPath = path + "/" + name;
            String key = relative(childPath);
            // A version listing resumes within the key marker's versions, after the version id marker.
            boolean resumes = versions != null && !versionIdMarker.isEmpty() && key.equals(startAfter);
            if (fromName != null ? name.compareTo(fromName) < 0
                    : !startMarker.isEmpty() && name.compareTo(startMarker) <= 0 && !resumes) {
                continue;
            }
            if (child.isDirectory()) {
                String folderKey = key + "/";
                if (!folderKey.startsWith(prefix) && !prefix.startsWith(folderKey)) {
                    continue;
                }
                String common = commonPrefixOf(folderKey);
                if (common != null) {
                    if (!addPrefix(common)) {
                        return false;
                    }
                    continue;
                }
                if (folderKey.startsWith(prefix) && folderKey.compareTo(startAfter) > 0
                        && !S3FileFlags.isDefaultFlagSet(child)) {
                    // A folder created as an object of its own is listed under its key with "/".
                    if (!reserve(folderKey)) {
                        return false;
                    }
                    objects.add(new BucketObject(childPath + "/", 0, child.getLastModified(), "", true, name, null));
                }
                if (isLimitReached()) {
                    truncated = true;
                    return false;
                }
                // The walk descends into the folder through this entry and then drops it.
                BucketObject folder = new BucketObject(childPath, name, false);
                folder.setRemovable(true);
                objects.add(folder);
                return false;
            }
            if (!key.startsWith(prefix) || key.compareTo(startAfter) <= 0 && !resumes) {
                continue;
            }
            String common = commonPrefixOf(key);
            if (common != null) {
                if (!addPrefix(common)) {
                    return false;
                }
                continue;
            }
            if (!addObject(child, childPath, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The part of key up to and including the first delimiter after the prefix, or null.
     */
    private String commonPrefixOf(String key) {
        if (delimiter.isEmpty() || !key.startsWith(prefix)) {
            return null;
        }
        int at = key.indexOf(delimiter, prefix.length());
        return at < 0 ? null : key.substring(0, at + delimiter.length());
    }

    private boolean addPrefix(String common) {
        if (commonPrefixes.contains(common) || common.compareTo(startAfter) <= 0) {
            return true;
        }
        if (!reserve(common)) {
            return false;
        }
        commonPrefixes.add(common);
        return true;
    }

    private boolean addObject(FileNode node, String path, String key) throws RequestException {
        if (versions != null && node.isVersioned()) {
            return addVersions(node, path, key);
        }
        // An object whose latest version is a delete marker is listed only among the versions.
        if (versions == null && (!S3ObjectUtils.isVisible(node) || ObjectVersionHelper.hasDeleteMarker(node))) {
            return true;
        }
        if (!reserve(key)) {
            return false;
        }
        RehydrationStatus restore = withRestoreStatus
                ? ObjectStore.getInstance().getS3Adapter().getRehydrationInfo(node, node.getCurrentVersion())
                : null;
        String eTag = ObjectStore.getInstance().getObjectEtag(node);
        if (versions != null) {
            objects.add(new BucketObject(path, node.getSize(), node.getLastModified(), eTag, true, node.getName(), true,
                    ObjectVersionHelper.currentVersionId(node, versioningState), restore));
        } else {
            objects.add(new BucketObject(path, node.getSize(), node.getLastModified(), eTag, true, node.getName(),
                    restore));
        }
        return true;
    }

    /**
     * A versions listing holds every version of the object, newest first: a version flagged as
     * a delete marker goes to the markers ("_" before its id), the others to the objects, the
     * "null" version under that id.
     */
    private boolean addVersions(FileNode node, String path, String key) throws RequestException {
        String eTag = ObjectStore.getInstance().getObjectEtag(node);
        boolean latest = true;
        boolean skip = !versionIdMarker.isEmpty() && key.equals(startAfter);
        for (FileVersion version : node.getFileVersions()) {
            // A version deleted by its id stays in the chain, retired with a delete time.
            if (version.getDeleteTime() > 0) {
                continue;
            }
            VersioningConfiguration conf = version.getVersioningConf();
            String id = ObjectVersionHelper.buildVersionKey(version.getInodeNumber(), version.getFileVersion());
            if (skip) {
                skip = !versionIdMarker.equals(conf != null && conf.isMfaDeleteEnabled() ? ObjectVersionHelper.VERSION_SEPARATOR + id
                        : conf != null && conf.isVersioned() ? "null" : id);
                latest = false;
                continue;
            }
            if (!reserve(key)) {
                return false;
            }
            Instant modified = version.getLastModified();
            if (conf != null && conf.isMfaDeleteEnabled()) {
                versions.add(new BucketObject(path, 0, modified, "", true, node.getName(), latest,
                        ObjectVersionHelper.VERSION_SEPARATOR + id, null));
            } else {
                objects.add(new BucketObject(path, version.getSize(), modified, eTag, true, node.getName(), latest,
                        conf != null && conf.isVersioned() ? "null" : id, null));
            }
            latest = false;
        }
        return true;
    }

    /**
     * Counts one more entry; when the page is already full the listing is marked truncated
     * instead.
     */
    private boolean reserve(String key) {
        if (count >= maxEntries - 1) {
            truncated = true;
            return false;
        }
        count++;
        nextMarker = key;
        return true;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isLimitReached() {
        return count >= maxEntries - 1;
    }

    public String getStartMarker() {
        return startMarker;
    }

    /**
     * The child of the folder at path where a listing that starts after the start-after key
     * resumes, or null when that key is not inside the folder.
     */
    public String markerFor(String path) {
        if (startAfter.isEmpty()) {
            return null;
        }
        String folder = relative(path);
        String inside = folder.isEmpty() ? "" : folder + "/";
        if (!startAfter.startsWith(inside) || startAfter.length() == inside.length()) {
            return null;
        }
        String rest = startAfter.substring(inside.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /**
     * Folder entries carry no trailing slash, so none is stripped.
     */
    public boolean stripsTrailingSlash() {
        return false;
    }

    public boolean matchesMarker(String path) {
        return childMarker != null && childMarker.equals(path);
    }

    public void setChildMarker(String path) {
        this.childMarker = path;
    }

    public void enterLevel() {
        level++;
    }

    public void leaveLevel() {
        level--;
    }

    /**
     * Sets the name after which the current folder's children resume; folderName is the folder
     * being entered or left.
     */
    public void setMarker(String startMarker, String folderName) {
        this.startMarker = startMarker;
    }

    public List<BucketObject> getObjects() {
        return objects;
    }

    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    public List<BucketObject> getVersions() {
        return versions;
    }

    public String getNextMarker() {
        return nextMarker;
    }
}
