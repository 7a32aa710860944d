/*
 * Carries the outcome of an object storage operation: a fixed result type plus optional fields
 * that each operation fills as it needs. Setters return the same instance so a result can be built
 * in one chain, and fields never set stay null, zero or false. combine merges two results by
 * copying the second one's lock time into the first one's archive info.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;

import java.security.PublicKey;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

public class Result {

    /**
     * Fixed at construction; the no-argument constructor gives OK.
     */
    private final Type type;
    private byte[] data;
    private long timestamp;
    private BlockMetadata metadata;
    private Map<String, PublicKey> publicKeys;
    private SecretKey secretKey;
    private String signerKey;
    private RehydrationStatus cloudObject;
    private byte[] checksum;
    private MetadataSnapshot archiveInfo;
    private long[] fragmentIds;
    private boolean locked;
    /**
     * Boxed, so it stays null until setLockTime is called; no getter reads it, only combine.
     */
    private Long lockTime;
    private UploadMode uploadMode;
    private ResponseBitmap cloudLocation;
    private ResponseSummary cloudType;
    private Map<Integer, Long> sizes;
    private String errorMessage;

    public Result() {
        this(Type.OK);
    }

    public Result(Type type) {
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Stores the array reference without copying it.
     */
    public Result setData(byte[] array) {
        this.data = array;
        return this;
    }

    /**
     * The error text is stored independently of the type, so an OK result may still carry one.
     */
    public Result setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Result setChecksum(byte[] checksum) {
        this.checksum = checksum;
        return this;
    }

    public Result setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Result setMetadata(BlockMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public Result setPublicKeys(Map<String, PublicKey> publicKeys) {
        this.publicKeys = publicKeys;
        return this;
    }

    public Result setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public Result setSignerKey(String signerKey) {
        this.signerKey = signerKey;
        return this;
    }

    public Result setCloudObject(RehydrationStatus info) {
        this.cloudObject = info;
        return this;
    }

    public Result setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public Result setArchiveInfo(MetadataSnapshot archiveInfo) {
        this.archiveInfo = archiveInfo;
        return this;
    }

    public Result setFragmentIds(long[] ids) {
        this.fragmentIds = ids;
        return this;
    }

    public Result setLockTime(long timestamp) {
        this.lockTime = timestamp;
        return this;
    }

    public Result setUploadMode(UploadMode uploadMode) {
        this.uploadMode = uploadMode;
        return this;
    }

    public Result setCloudLocation(ResponseBitmap cloudLocation) {
        this.cloudLocation = cloudLocation;
        return this;
    }

    public Result setCloudType(ResponseSummary cloudType) {
        this.cloudType = cloudType;
        return this;
    }

    public Result setSizes(Map<Integer, Long> size) {
        this.sizes = size;
        return this;
    }

    public Type getType() {
        return this.type;
    }

    public boolean isOk() {
        return this.type.equals(Type.OK);
    }

    public boolean isInvalidArchiveState() {
        return this.type.equals(Type.INVALID_OBJECT_ARCHIVE_STATE);
    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] getChecksum() {
        return this.checksum;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public BlockMetadata getMetadata() {
        return this.metadata;
    }

    public Map<String, PublicKey> getPublicKeys() {
        return this.publicKeys;
    }

    public SecretKey getSecretKey() {
        return this.secretKey;
    }

    public String getSignerKey() {
        return this.signerKey;
    }

    public RehydrationStatus getCloudObject() {
        return this.cloudObject;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public MetadataSnapshot getArchiveInfo() {
        return this.archiveInfo;
    }

    public long[] getFragmentIds() {
        return this.fragmentIds;
    }

    /**
     * Returns the first result unchanged when it failed or has no archive info, otherwise the
     * second when that one failed; only when both are OK is the first result modified, its archive
     * info replaced by withLockTime of the second's lock time, and returned. For example, first OK
     * with archive info and second ERROR gives the second, while first ERROR gives the first
     * whatever the second holds.
     */
    public static Result combine(Result primero, Result segundo) {
        Result resultado;
        if ((!primero.isOk()) || primero.getArchiveInfo() == null) {
            resultado = primero;
        } else if (!segundo.isOk()) {
            resultado = segundo;
        } else {
            // The second's lockTime may still be null if it was never set.
            resultado = primero.setArchiveInfo(primero.getArchiveInfo().withLockTime(segundo.lockTime));
        }

        return resultado;
    }

    public UploadMode getUploadMode() {
        return this.uploadMode;
    }

    public ResponseBitmap getCloudLocation() {
        return this.cloudLocation;
    }

    public ResponseSummary getCloudType() {
        return this.cloudType;
    }

    public Map<Integer, Long> getSizes() {
        return this.sizes;
    }

    /**
     * Only OK makes isOk true, and only INVALID_OBJECT_ARCHIVE_STATE makes isInvalidArchiveState
     * true.
     */
    public enum Type {
        OK,
        META_UPGRADE_REQUIRED,
        OUTDATED_VERSION,
        ERROR,
        NO_INTERNET,
        UPLOAD_NO_DATA_IN_CACHE,
        INVALID_OBJECT_ARCHIVE_STATE,
        SIGNER_PENDING
    }
}
