/*
 * Maps cloud provider identifiers to lower-case wire strings. serialize and toString produce the
 * string, and deserialize and fromValue find the constant by a case-insensitive linear scan,
 * giving null for an unknown or null value.
 */
package io.zalnetia.common.model;

public enum FeCloudId {
    AMAZON("amazon"),
    GOOGLE("google"),
    AZURE("azure"),
    IBM("ibm"),
    OVH("ovh"),
    BACKBLAZE("backblaze"),
    ORACLE("oracle"),
    WASABI("wasabi"),
    IDRIVE("idrive"),
    TENCENT("tencent"),
    IMPOSSIBLE("impossible"),
    SCALEWAY("scaleway"),
    IONOS("ionos"),
    SEAGATE("seagate"),
    PEASOUP("peasoup"),
    MINIO("minio"),
    ZADARA("zadara"),
    ANONYM("anonym");

    private final String value;

    FeCloudId(String v) {
        value = v;
    }

    public static String serialize(FeCloudId id) {
        return id.toString();
    }

    public static FeCloudId deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeCloudId fromValue(String v) {
      for (FeCloudId b : FeCloudId.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
