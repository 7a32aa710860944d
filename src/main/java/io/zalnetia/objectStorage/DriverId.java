/*
 * Maps each storage driver constant to its string id and resolves ids back, ignoring case.
 */
package io.zalnetia.objectStorage;

public enum DriverId {
    AWS("AMAZON"),
    GOOGLE("GOOGLE"),
    AZURE("AZURE"),
    IBM("IBM"),
    OVH("OVH"),
    BACKBLAZE("BACKBLAZE"),
    ORACLE("ORACLE"),
    WASABI("WASABI"),
    IDRIVE("IDRIVE"),
    TENCENT("TENCENT"),
    IMPOSSIBLE("IMPOSSIBLE"),
    SCALEWAY("SCALEWAY"),
    IONOS("IONOS"),
    SEAGATE("SEAGATE"),
    PEASOUP("PEASOUP"),

    MINIO("MINIO"),
    ZADARA("ZADARA"),

    S3("S3"),
    NFS("NFS"),
    SMB("SMB");
    private String driverId;
    DriverId (String id) {
        this.driverId = id;
    }
    public String asString() {
        return this.driverId;
    }

    /**
     * Linear scan over the labels, not the constant names: "amazon" gives AWS while "aws" gives
     * null, and any unknown or null text gives null.
     */
    public static DriverId fromString(String driverId) {
        for (DriverId id : DriverId.values()) {
            if (id.asString().equalsIgnoreCase(driverId)) {
                return id;
            }
        }
        return null;
    }
}
