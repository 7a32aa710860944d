/*
 * Carries one object's storage context: its owning ObjectRef, the zone configs with an optional
 * primary zone, keys, version and metadata settings. It also holds a current UploadMode that
 * decides N, F, erasure-coding K and M and the quorums. Optional values are set after construction
 * through chained with methods that return this. The upload mode may be replaced by its fallback,
 * after which the quorum getters report the fallback mode's numbers. Identity, hashing and
 * toString come from the owner alone.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.BaseStorageConfig;
import io.zalnetia.core.general.volumes.MetadataSignerTracker;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.objectStorage.ec.EC;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

public class DataUnit {
  private final ObjectRef owner;
  /**
   * Volatile, so a switch made by fallbackUploadMode is seen by threads reading the quorum
   * getters.
   */
  private volatile UploadMode uploadMode;
  private BlockMetadata metadataRepository;
  private Long versionId;
  private SecretKey secretKey;
  private KeyPair keyPair;
  private Map<String, PublicKey> publicKeys;
  private final BaseStorageConfig[] zones;
  private final BaseStorageConfig primaryZone;

  private String accountName;
  private String objectName;
  private long offset;
  private boolean flag;
  private MetadataSignerTracker signerTracker;
  private String clientId;
  private volatile boolean fallbackMode;

  public DataUnit(
          ObjectRef owner,
          BaseStorageConfig[] zones,
          BaseStorageConfig primaryZone) {
    this.owner = Objects.requireNonNull(owner);
    this.zones = Objects.requireNonNull(zones);
    // May be null; findZone checks for null before using it.
    this.primaryZone = primaryZone;
    var n = zones.length;
    // The mode comes from the zone count, with F = (N - 1) / 3, and only N = 4, F = 1 is
    // supported. So 4 zones give ASYNCHRONOUS_N4_F1_K2, while 5 zones (F = 1) and 7 zones (F = 2)
    // throw UnsupportedOperationException.
    uploadMode = UploadMode.getDefaultFor(n, (n - 1) / 3);
  }

  public DataUnit withMetadataRepository(BlockMetadata metadataRepository) {
    this.metadataRepository = metadataRepository;
    return this;
  }

  public DataUnit withVersionId(Long versionId) {
    this.versionId = versionId;
    return this;
  }

  public DataUnit withSecretKey(SecretKey secretKey) {
    this.secretKey = secretKey;
    return this;
  }

  public DataUnit withKeyPair(KeyPair keyPair) {
    this.keyPair = keyPair;
    return this;
  }

  public DataUnit withPublicKeys(Map<String, PublicKey> publicKeys) {
    this.publicKeys = publicKeys;
    return this;
  }

  public DataUnit withAccountName(String accountName) {
    this.accountName = accountName;
    return this;
  }

  public DataUnit withSignerTracker(MetadataSignerTracker signerTracker) {
    this.signerTracker = signerTracker;
    return this;
  }

  // Short forms of the setters above, chosen by the argument's type.

  public DataUnit with(BlockMetadata metadataRepository) {
    return withMetadataRepository(metadataRepository);
  }

  /**
   * Overload choice follows the static type: with(5L) stores an offset, while
   * with(Long.valueOf(5)) stores a version id.
   */
  public DataUnit with(Long versionId) {
    return withVersionId(versionId);
  }

  public DataUnit with(SecretKey secretKey) {
    return withSecretKey(secretKey);
  }

  public DataUnit with(KeyPair keyPair) {
    return withKeyPair(keyPair);
  }

  public DataUnit with(Map<String, PublicKey> publicKeys) {
    return withPublicKeys(publicKeys);
  }

  public DataUnit with(MetadataSignerTracker signerTracker) {
    return withSignerTracker(signerTracker);
  }

  /**
   * The node id of this machine, kept as the object-name value.
   */
  public DataUnit with(String nodeId) {
    return withObjectName(nodeId);
  }

  public DataUnit with(long offset) {
    return withOffset(offset);
  }

  public DataUnit with(boolean flag) {
    return withFlag(flag);
  }

  public DataUnit with(UploadMode uploadMode) {
    return withUploadMode(uploadMode);
  }

  public DataUnit withClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public String getClientId() {
    return clientId;
  }

  public MetadataSignerTracker getSignerTracker() {
    return signerTracker;
  }

  public DataUnit withObjectName(String objectName) {
    this.objectName = objectName;
    return this;
  }

  public DataUnit withOffset(long offset) {
    this.offset = offset;
    return this;
  }

  public DataUnit withFlag(boolean flag) {
    this.flag = flag;
    return this;
  }

  public DataUnit withUploadMode(UploadMode uploadMode) {
    this.uploadMode = Objects.requireNonNull(uploadMode, "uploadMode");
    return this;
  }

  public boolean fallbackUploadMode() {
    // The mode is read once, so the comparison and the switch use the same value.
    // SYNCHRONOUS_N4_F1_K3 falls back to ASYNCHRONOUS_N4_F1_K2 and returns true, and the write
    // quorum then drops from 4 to 3. ASYNCHRONOUS_N4_F1_K2 falls back to itself, so the call
    // returns false and changes nothing.
    var uploadMode = this.uploadMode;
    UploadMode fallback = uploadMode.fallback();
    if (!uploadMode.equals(fallback)) {
      this.uploadMode = fallback;
      this.fallbackMode = true;
      return true;
    }
    // No fallback, report failure
    return false;
  }

  public boolean switchToFallbackMode() {
    return fallbackUploadMode();
  }

  /**
   * True once the unit has switched to its fallback upload mode.
   */
  public boolean isFallbackMode() {
    return fallbackMode;
  }

  /**
   * Returns the value set by withAccountName, whereas getAccountName reads the owner; the two can
   * differ.
   */
  public String getAccountNameValue() {
    return accountName;
  }

  public String getAccountName() {
    return owner.getAccountName();
  }

  public String getObjectName() {
    return owner.getObjectName();
  }

  public boolean isFlagged() {
    return owner.isFlagged();
  }

  public String getContainerId() {
    return getAccountName();
  }

  public String getDataKey() {
    return getObjectName();
  }

  public String getObjectId() {
    return getObjectName();
  }

  public ObjectRef getOwner() {
    return owner;
  }

  /**
   * Returns the internal array itself, so a caller writing to it changes this unit's zones.
   */
  public BaseStorageConfig[] getZones() {
    return zones;
  }

  public BaseStorageConfig[] getClouds() {
    return zones;
  }

  public BaseStorageConfig[] getStorageConfigs() {
    return zones;
  }

  public BaseStorageConfig getPrimaryZone() {
    return primaryZone;
  }

  public BaseStorageConfig getProxyCloud() {
    return primaryZone;
  }

  public BaseStorageConfig getReplacementConfig() {
    return primaryZone;
  }

  /**
   * The primary zone is tried first, then the zones in array order; the first with an equal driver
   * id and index wins, and null means no match. Entries of zones must be non-null.
   */
  public BaseStorageConfig findZone(final String driverId, final int priority) {
    if (primaryZone != null && primaryZone.getDriverId().equals(driverId) && primaryZone.getIndex() == priority) {
      return primaryZone;
    }
    for (var zone : zones) {
      if (zone.getDriverId().equals(driverId) && zone.getIndex() == priority) {
        return zone;
      }
    }

    return null;
  }

  public BaseStorageConfig configFor(final String driverId, final int priority) {
    return findZone(driverId, priority);
  }

  public BaseStorageConfig findConfig(final String driverId, final int priority) {
    return findZone(driverId, priority);
  }

  public BaseStorageConfig findStorageConfig(final String driverId, final int priority) {
    return findZone(driverId, priority);
  }

  public BaseStorageConfig getCloudConfig(final String driverId, final int priority) {
    return findZone(driverId, priority);
  }

  public BaseStorageConfig resolveCloudConfig(final String driverId, final int priority) {
    return findZone(driverId, priority);
  }

  public UploadMode getUploadMode() {
    return uploadMode;
  }

  public int getN() {
    return uploadMode.getN();
  }

  public int getF() {
    return uploadMode.getF();
  }

  public int getCloudCount() {
    return getN();
  }

  public int getMode() {
    return getN();
  }

  public int getFaultTolerance() {
    return getF();
  }

  /**
   * Replies an upload waits for: every node.
   */
  public int getExpectedSuccessCount() {
    return getN();
  }

  /**
   * Replies an upload needs to succeed: the data write quorum.
   */
  public int getMinimalSuccessCount() {
    return getDataWriteQuorum();
  }

  public int getEcK() {
    return uploadMode.getEcK();
  }

  public int getEcM() {
    return uploadMode.getEcM();
  }

  public int getDataWriteQuorum() {
    return uploadMode.getDataWriteQuorum();
  }

  public int getDataReadQuorum() {
    return uploadMode.getDataReadQuorum();
  }

  /**
   * True only when the write quorum K + F equals N, as for SYNCHRONOUS_N4_F1_K3, where 3 + 1 = 4.
   */
  public boolean isDataWriteSynchronous() {
    return uploadMode.isDataWriteSynchronous();
  }

  public boolean hasBlockConfiguration(final EC.BlockParameters pbp) {
    // The mode is read once so that K and M come from the same mode even if a fallback happens in
    // between.
    var uploadMode = this.uploadMode;
    return pbp.hasConfiguration(uploadMode.getEcK(), uploadMode.getEcM());
  }

  public boolean matchesParameters(final EC.BlockParameters pbp) {
    return hasBlockConfiguration(pbp);
  }

  public BlockMetadata getMetadataRepository() {
    return metadataRepository;
  }

  public Long getVersionId() {
    return versionId;
  }

  public SecretKey getSecretKey() {
    return secretKey;
  }

  public KeyPair getKeyPair() {
    return keyPair;
  }

  public Map<String, PublicKey> getPublicKeys() {
    return publicKeys;
  }

  /**
   * Holds the value from withObjectName or with(String), distinct from getObjectName, which reads
   * the owner.
   */
  public String getObjectNameValue() {
    return objectName;
  }

  public long getOffset() {
    return offset;
  }

  public boolean isFlagValue() {
    return flag;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality uses only the owner, so units with the same owner but different zones, keys or
    // modes are equal.
    return obj instanceof DataUnit o && owner.equals(o.owner);
  }

  @Override
  public int hashCode() {
    return owner.hashCode();
  }

  @Override
  public String toString() {
    return owner.toString();
  }
}
