package io.zalnetia;

import java.util.Objects;

/**
 * One storage node of a volume as the object-storage client sees it: which driver serves it, the
 * connection key, the folder the volume's objects live under and the node's position.
 * <ul>
 * <li>id: the node's provider id, the key of its driver connection (also getCloudName, getProvider)</li>
 * <li>driver id: which driver serves the node (getDriverId; also getBucket, getCloudParameters)</li>
 * <li>name: the folder (key prefix) of the volume's data objects</li>
 * <li>metadata folder: the folder of metadata objects when the node keeps them apart (getMetadataFolder);
 * getEnabled tells whether it does</li>
 * <li>index: the node's position among the volume's nodes (also getPriority)</li>
 * <li>fixed index: the node's fixed index in the volume, or null (getMaxConnections, getCloudId)</li>
 * <li>read-only flag (isReadOnly): set for a custom node, one the user runs; the operations report
 * its failures and recoveries to the user</li>
 * </ul>
 */
public class BaseStorageConfig {

    private final String id;
    private final String name;
    private final String metadataFolder;
    private final String driverId;
    private final int index;
    private final Integer fixedIndex;
    private final boolean readOnly;

    public BaseStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly) {
        this.id = id;
        this.name = name;
        this.metadataFolder = metadataFolder;
        this.driverId = Objects.requireNonNull(driverId);
        this.index = index;
        this.fixedIndex = fixedIndex;
        this.readOnly = readOnly;
    }

    public String getId() {
        return id;
    }

    public String getCloudName() {
        return id;
    }

    public String getProvider() {
        return id;
    }

    public String getBucket() {
        return driverId;
    }

    public String getCloudParameters() {
        return driverId;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getName() {
        return name;
    }

    public String getMetadataFolder() {
        return metadataFolder;
    }

    /**
     * True when metadata objects go to their own folder (getMetadataFolder).
     */
    public boolean getEnabled() {
        return metadataFolder != null && !metadataFolder.isEmpty();
    }

    public int getIndex() {
        return index;
    }

    public int getPriority() {
        return index;
    }

    public Integer getMaxConnections() {
        return fixedIndex;
    }

    /**
     * The node's fixed index, which identifies its cloud in upload reports.
     */
    public Integer getCloudId() {
        return fixedIndex;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + driverId + ":" + id + "/" + name + " #" + index + ")";
    }
}
