/*
 * Turns a data unit's bytes into signed, encrypted storage blocks and back, and keeps a local
 * on-disk backup of metadata and fragments for each cloud. writeData compresses the data, hashes
 * the compressed bytes and encrypts them. It then either wraps the result in one SignedBlock or
 * erasure-codes it and signs each block on a dedicated fork-join pool. readDataOnly reverses this:
 * it decodes blocks from storage responses, decrypts them, compares hashes and decompresses, and
 * it falls back to readFromOtherClouds when decryption fails. Both data paths hold a permit of
 * ObjectStorageBuilder.memorySemaphore for their whole run, and the backup writers share one lock
 * per cloud name over a common _tmp directory.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.AesEncryption;
import io.zalnetia.BaseStorageConfig;
import io.zalnetia.HashUtil2;
import io.zalnetia.RsaCrypto;
import io.zalnetia.Sha2562;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.compress.CompressionProtocol;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.cloudObjects.CloudObject;
import io.zalnetia.objectStorage.cloudObjects.CloudObjectEnvelope;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.cloudObjects.SignedBlock;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.ec.EC;
import io.zalnetia.objectStorage.ec.UnsuccessfulDecodeException;
import io.zalnetia.objectStorage.ec.UnsuccessfulEncodeException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageSdkClientException;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.joda.time.DateTime;

public class ObjectStorageCodec {
    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_HIGH = 2;

    /**
     * Used both to turn hash strings into stored bytes and to turn stored tags back into strings,
     * so writer and reader must agree on it.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    private static final long MIN_BLOCK_SIZE_PART = 4;
    private static final long MIN_FRAGMENT_PART = 4;

    /**
     * Works out to 2,097,152: computeBlockSizePart(4,194,304) is 1,048,576 + 1,048,576.
     */
    private static final long MIN_BLOCK_SIZE = ObjectStorageCodec.computeBlockSizePart(4194304L);
    /**
     * Equal to Integer.MAX_VALUE, so the int cast in clampedBlockSize cannot overflow.
     */
    private static final long MAX_BLOCK_SIZE = 2147483647L;

    private static final int CALLBACK_WEIGHT_BASE = 2048;

    /**
     * Read once at class load and used by writeData for every new encoding; reads instead take the
     * version recorded in each block's own parameters.
     */
    private static EC.Version erasureCodesVersion;

    static {
        // If the zalnetia.erasure_codes_version property is absent or not a valid version string,
        // JERASURE_V1 is used rather than failing class initialization.
        String ecVersionStr = System.getProperty("zalnetia.erasure_codes_version");
        if (ecVersionStr != null && EC.Version.isValidString(ecVersionStr)) {
            erasureCodesVersion = EC.Version.ofString(ecVersionStr);
        } else {
            erasureCodesVersion = EC.Version.JERASURE_V1;
        }
    }

    /**
     * Shared by all writeData calls for signing and serializing erasure-coded blocks in parallel.
     */
    private static final ForkJoinPool encodePool = createEncodePool();

    private static ForkJoinPool createEncodePool() {
        AtomicLong counter = new AtomicLong(1);
        // Workers are named ObjStEncode-1, ObjStEncode-2 and so on, from a counter private to this
        // pool.
        ForkJoinPool.ForkJoinWorkerThreadFactory factory = pool -> {
            ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            t.setName("ObjStEncode-" + counter.getAndIncrement());
            return t;
        };
        // One worker per available processor, never fewer than one.
        int parallelism = Math.max(1, Runtime.getRuntime().availableProcessors());
        // The null handler leaves uncaught worker errors to default handling, and false keeps the
        // pool out of async FIFO mode.
        return new ForkJoinPool(parallelism, factory, null, false);
    }

    /**
     * Adds a quarter of v twice, truncating each quarter separately: 10,000,000 gives 2,500,000 +
     * 2,500,000 = 5,000,000, while 7 gives 1 + 1 = 2.
     */
    private static long computeBlockSizePart(long v) {
        return v / MIN_BLOCK_SIZE_PART + v / MIN_FRAGMENT_PART;
    }

    /**
     * Halves the fragment size and bounds it to the range MIN_BLOCK_SIZE to MAX_BLOCK_SIZE. For
     * example, 10,000,000 gives 5,000,000, but 1,000 gives 500, which is raised to 2,097,152.
     */
    public static int clampedBlockSize(long fragmentSize) {
        return (int) Math.clamp(
                computeBlockSizePart(fragmentSize),
                MIN_BLOCK_SIZE,
                MAX_BLOCK_SIZE
        );
    }

    /**
     * Hands the callback to the executor with a weight derived from the operation and result; it
     * may block and be interrupted while submitting.
     */
    public static void runCallback(ObjectStorageOperationType type, ResultCallback callback, Result res, CallbackExecutor executor) throws InterruptedException {
        executor.submit(callbackWeight(type, res), () -> {
            try {
                // Anything the callback throws is logged and swallowed here, so it never reaches
                // the executor's thread.
                callback.commit(res);
            } catch (Throwable e) {
                Loggers.systemLogger.error("OBJECT STORAGE CALLBACK HAS THROWN AN EXCEPTION", e);
            }
        });
    }

    /**
     * A successful upload weighs 2048. A download with data weighs 2048 plus one per KiB, so
     * 1,048,576 bytes gives 2048 + 1024 = 3072. A failed upload or a download without data weighs
     * 1, and every other operation type weighs 0.
     */
    private static int callbackWeight(ObjectStorageOperationType type, Result res) {
        return switch (type) {
            case UPLOAD_DATA -> res.isOk() ? CALLBACK_WEIGHT_BASE : 1;
            case DOWNLOAD_DATA -> res.getData() != null ? CALLBACK_WEIGHT_BASE + res.getData().length / 1024 : 1;
            default -> 0;
        };
    }

    /**
     * Rebuilds the original bytes from the responses in four steps: erasure decode, AES decrypt,
     * integrity checks, then decompress. A decryption failure reroutes the read through
     * readFromOtherClouds.
     */
    public static byte[] readDataOnly(DataUnit dataUnit, StorageResponse[] responses, LinkedHashMap<Operation,Boolean> opsMap) throws StorageCloudException{
        // Holds one memory permit until the finally block releases it, on success and on every
        // exception.
        ObjectStorageBuilder.memorySemaphore.acquireUninterruptibly();
        try {
            byte[] returnableData = null;
            // Drops null responses and those carrying neither raw data nor block metadata.
            StorageResponse[] responsesWithData = Arrays.stream(responses).filter(Objects::nonNull).filter(r -> r.getData() != null || r.getMetadataV6() != null).toArray(StorageResponse[]::new);
            List<EC.Block> blocks = new ArrayList<>(responsesWithData.length);

            CompressionProtocol compressionProtocol = CompressionProtocol.DEFLATE;
            int index = 0;

            // The form of the first remaining response decides how every response is turned into a
            // block.
            if (responsesWithData[0].getData() != null) {
                for (StorageResponse response : responsesWithData) {
                    // Raw data carries no coding parameters of its own, so each block takes them
                    // from the data unit's metadata repository.
                    blocks.add(new EC.Block(dataUnit.getMetadataRepository().getCodingParameters().asBlockParameters(), response.getData()));
                }
            }else if(responsesWithData[0].getMetadataV6() != null){
                // In this form the metadata's checksum field is read as the compression protocol,
                // and its index is later passed to decompress; with no checksum, DEFLATE and index
                // 0 remain in force.
                if(responsesWithData[0].getMetadataV6().getMetadata().getChecksum() != null){
                    compressionProtocol = CompressionProtocol.fromBytes(responsesWithData[0].getMetadataV6().getMetadata().getChecksum());
                    index = responsesWithData[0].getMetadataV6().getMetadata().getIndex();
                }
                for (StorageResponse response : responsesWithData) {
                    blocks.add(response.getMetadataV6().toBlock());
                }
            }
            else {
                throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION,"Read: (readDataOnly) Something went wrong");
            }

            // Unknown compression protocol in the stored metadata
            if (compressionProtocol == null)
                throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: (readDataOnly) Wrong compression protocol");

            byte[] decoded;
            try {
                // The erasure-code version comes from the first block's parameters, not from the
                // configured erasureCodesVersion.
                decoded = EC.getInstance(blocks.getFirst().parameters().version()).decode(blocks);
            } catch (UnsuccessfulDecodeException e) {
                e.printStackTrace();
                throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Error Decoding (EC).");
            }

            byte[] chunkCompressed = null;
            try {
                // Decryption uses the data unit's secret key, the same key writeData encrypts
                // with.
                chunkCompressed = AesEncryption.decrypt(dataUnit.getSecretKey(), decoded);
            } catch (InvalidKeyException e) {
                // A wrong key or failed decryption is treated as a bad response set.
                // readFromOtherClouds rebuilds the compressed bytes from the other zones and
                // compares its own tag, so this path returns without the hash checks below.
                Loggers.systemLogger.warn("!!!!!!!!!!!!!!! GOING TO SPECIAL READ 1 {}", dataUnit.getObjectName());
                chunkCompressed = readFromOtherClouds(dataUnit, responses, opsMap);
                return CompressionProtocol.decompress(compressionProtocol,chunkCompressed,index);
            } catch (AesEncryption.DecryptionException e) {
                Loggers.systemLogger.warn("!!!!!!!!!!!!!!! GOING TO SPECIAL READ 2 {}", dataUnit.getObjectName());
                chunkCompressed = readFromOtherClouds(dataUnit, responses, opsMap);
                return CompressionProtocol.decompress(compressionProtocol,chunkCompressed,index);
            }

            // Both checks hash the compressed plaintext, the same bytes writeData hashes into
            // wholeDataHash before encrypting. Each check runs only when its reference hash is
            // present.
            if (chunkCompressed != null) {
                // Check against the data unit's whole-data hash
                if (dataUnit.getMetadataRepository() != null && dataUnit.getMetadataRepository().getDataHash() != null) {
                    if (!HashUtil2.toHashString(Sha2562.digest(chunkCompressed)).equals(dataUnit.getMetadataRepository().getDataHash())) {
                        throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Integrity check error (wholeDataHash)");
                    }
                }
                // Check against the whole-data hash stored with the block metadata
                if (responsesWithData[0].getMetadataV6() != null && responsesWithData[0].getMetadataV6().getMetadata().getTag() != null) {
                    // The tag is decoded with CHARSET because writeData stores the hash string's
                    // bytes in that charset.
                    if (!HashUtil2.toHashString(Sha2562.digest(chunkCompressed)).equals(new String(responsesWithData[0].getMetadataV6().getMetadata().getTag(), CHARSET))) {
                        throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Integrity check error (wholeDataHash)");
                    }
                }
            }

            // Decompression needs the same protocol and index that were read from the block
            // metadata.
            returnableData = CompressionProtocol.decompress(compressionProtocol,chunkCompressed,index);
            return returnableData;
        } finally {
            ObjectStorageBuilder.memorySemaphore.release();
        }
    }

    /**
     * Produces the serialized blocks for one data unit. It returns one element when N is 1,
     * otherwise one element per erasure-coded block, in block order.
     */
    public static List<byte[]> writeData(DataUnit dataUnit, byte[] data) throws StorageCloudException {
        // Holds a memory permit for the whole encode; the finally block releases it.
        ObjectStorageBuilder.memorySemaphore.acquireUninterruptibly();
        try {
            CompressionProtocol compressionProto = CompressionProtocol.getCurrentCompressionProtocol();
            // The uncompressed length is recorded before compression and written into every
            // SignedBlock as compressionIndex.
            int compressionIndex = data.length;
            // Compress initial Data
            byte[] compressedInitialData = CompressionProtocol.compress(compressionProto, data);
            // Create Initial Data Hash
            String wholeDataHash = HashUtil2.toHashString(Sha2562.digest(compressedInitialData));

            byte[] encryptedData;
            // Encrypt the compressed data
            try {
                // Any failure here, including a bad key, becomes a StorageSdkClientException; the
                // original exception is only logged.
                encryptedData = AesEncryption.encrypt(dataUnit.getSecretKey(), compressedInitialData);
            } catch (Exception ex) {
                Loggers.systemLogger.error("Exception Encrypting data", ex);
                throw new StorageSdkClientException("write: Exception Encrypting data.");
            }

            // With N equal to 1 there is no erasure coding, and a single block carries the entire
            // ciphertext.
            if (dataUnit.getN() == 1) {
                try {
                    // Get encrypted data hash
                    String checksum = HashUtil2.toHashString(Sha2562.digest(encryptedData));
                    // This block uses dummy EC parameters, the hash string's bytes as checksum and
                    // the public key's standard encoding, unlike the coded blocks below.
                    SignedBlock signedBlocks = new SignedBlock(
                            new EC.SimpleBytes(encryptedData),
                            checksum.getBytes(CHARSET),
                            compressionIndex,
                            EC.getInstance(erasureCodesVersion).createDummyParameters(),
                            dataUnit.getKeyPair().getPublic().getEncoded(),
                            wholeDataHash.getBytes(CHARSET),
                            compressionProto.getCompressionProtocolAsBytes(),
                            dataUnit.getOffset()
                    );

                    // Sign
                    signedBlocks.signAndEncrypt(dataUnit.getSecretKey(), dataUnit.getKeyPair().getPrivate());

                    // Put signed block into OutputStream
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The stream is closed before toByteArray so that ObjectOutputStream's
                    // buffered bytes reach the byte array; closeQuietly ignores any failure while
                    // closing.
                    ObjectOutputStream oos = new ObjectOutputStream(out);
                    signedBlocks.writeExternal(oos);
                    CommonUtils.closeQuietly(oos);
                    CommonUtils.closeQuietly(out);

                    return List.of(out.toByteArray());
                } catch (IOException ex) {
                    throw new StorageSdkClientException("write: Exception Serializing data: " + ex);
                }
            } else {
                // Built from the data unit's EC k and m values.
                EC.Configuration configuration = new EC.Configuration(dataUnit.getEcK(), dataUnit.getEcM());
                // The EncodingResult is closed when this try exits, so every block must be signed
                // and serialized before then; the join below ensures that.
                try (EC.EncodingResult eRes = EC.getInstance(erasureCodesVersion).encode(
                        encryptedData,
                        configuration
                    )
                ) {
                    // One slot per encoded block. Each index is written by exactly one task, so
                    // output order follows block order whichever thread finishes first.
                    final AtomicReferenceArray<byte[]> aDataBlocks = new AtomicReferenceArray<>(eRes.blocks().size());

                    // Running the parallel stream inside a task on encodePool keeps its work on
                    // that pool's threads. join waits for every block and rethrows a task's
                    // failure.
                    encodePool.submit(() -> {
                        IntStream.range(0, aDataBlocks.length()).parallel().forEach(i -> {
                            EC.Block dataBlock = eRes.blocks().get(i);
                            // Here the checksum is the raw digest of the block's bytes and the key
                            // is encoded with RsaCrypto.encodeKeyBytes. Every block carries the
                            // same wholeDataHash, compression protocol and offset.
                            SignedBlock signedBlock = new SignedBlock(
                                    dataBlock.bytes(),
                                    Sha2562.digest(dataBlock.bytes()),
                                    compressionIndex,
                                    dataBlock.parameters(),
                                    RsaCrypto.encodeKeyBytes(dataUnit.getKeyPair().getPublic()),
                                    wholeDataHash.getBytes(CHARSET),
                                    compressionProto.getCompressionProtocolAsBytes(),
                                    dataUnit.getOffset()
                            );

                            // Each block is signed with the private key and encrypted with the
                            // secret key before it is serialized.
                            signedBlock.signAndEncrypt(dataUnit.getSecretKey(), dataUnit.getKeyPair().getPrivate());

                            ByteArrayOutputStream outData = new ByteArrayOutputStream();
                            try (ObjectOutputStream oos = new ObjectOutputStream(outData)) {
                                signedBlock.writeExternal(oos);
                            } catch (IOException ex) {
                                // A lambda cannot throw a checked exception, so the IOException
                                // travels as UncheckedIOException until the catch below unwraps
                                // its cause.
                                throw new UncheckedIOException(ex);
                            }

                            aDataBlocks.set(i, outData.toByteArray());
                        });
                    }).join();

                    return IntStream.range(0, aDataBlocks.length())
                            .mapToObj(aDataBlocks::get)
                            .toList();
                } catch (UnsuccessfulEncodeException ex) {
                    // Erasure-coding failures map to SDK_CLIENT_EXCEPTION, serialization failures
                    // to StorageSdkClientException, and anything else to OTHER_EXCEPTION.
                    throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Failed on ErasureCodes: " + ex);
                } catch (UncheckedIOException ex) {
                    throw new StorageSdkClientException("write: Exception Serializing data: " + ex.getCause());
                } catch (Exception ex) {
                    throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION,"Failed on ErasureCodes or BlockEncryption: " + ex);
                }
            }
        } finally {
            ObjectStorageBuilder.memorySemaphore.release();
        }
    }

    /**
     * Each saveMeta method writes one metadata shape under a fixed name, meta-v1 through meta-v4,
     * so a later save of the same shape replaces the earlier one in that day's backup directory.
     */
    public static void saveMetaV1(CloudObject cloudObject,String cloudName){
        writeMetaFile("meta-v1", cloudObject.toBytes(),cloudName);
    }

    public static void saveMetaV2(CloudObjectEnvelope cloudObjectEnv, String cloudName){
        writeMetaFile("meta-v2", cloudObjectEnv.toBytes(),cloudName);
    }

    public static void saveMetaV3(ObjectHeader objectheader, String cloudName){
        writeMetaFile("meta-v3", objectheader.toBytes(),cloudName);
    }

    public static void saveMetaV4(ObjectHeader2 objectheader2, String cloudName){
        writeMetaFile("meta-v4", objectheader2.toBytes(),cloudName);
    }

    /**
     * Stages the file in _tmp, moves everything in _tmp into today's directory, then prunes old
     * days. IO failures are logged and not rethrown, so callers get no signal.
     */
    private static void writeMetaFile(String filename, byte[] data, String cloudName){
        // Interning makes equal cloud names share one String monitor. writeMetaFile and
        // writeFragments for the same cloud therefore never touch its _tmp at the same time, while
        // different clouds proceed in parallel.
        synchronized (("metaOrFragsBackup" + cloudName).intern()) {
            try {
                // The layout is backup root, then a UUID derived from the cloud name, then either
                // _tmp or one directory per formatted date.
                Path backupMetaRoot = AppDirs.getMetaBackupDir().resolve(CommonUtils.uuidFromString(cloudName));
                Path tempDir = backupMetaRoot.resolve("_tmp");
                Path backupDir = backupMetaRoot.resolve(CommonUtils.formatFileDate(System.currentTimeMillis()));

                Files.createDirectories(tempDir);
                // Staging in _tmp next to any fragment directories written earlier by
                // writeFragments lets the loop below move all pending entries together.
                Files.write(tempDir.resolve(filename), data);
                Files.createDirectories(backupDir);

                for (Path file : CommonUtils.listChildren(tempDir)) {
                    Path fileInBackupDir = backupDir.resolve(file.getFileName());
                    Path fileInBackupDirOld = fileInBackupDir.resolveSibling(fileInBackupDir.getFileName() + "_old");
                    // A stale _old entry is cleared first, because Files.move without options
                    // fails when its target exists. The current entry is then renamed to _old, so
                    // if the final move fails, the previous copy survives under that name.
                    boolean doBackup = Files.exists(fileInBackupDir);

                    if (doBackup) {
                        CommonUtils.deleteRecursively(fileInBackupDirOld);
                        Files.move(fileInBackupDir, fileInBackupDirOld);
                    }
                    Files.move(file, fileInBackupDir);
                    CommonUtils.deleteRecursively(fileInBackupDirOld);
                }
                // Once every entry has moved, _tmp is removed; the next write recreates it.
                CommonUtils.deleteRecursively(tempDir);

                // Runs after the move, so today's directory counts toward the days kept.
                pruneOldBackups(backupMetaRoot);
            } catch (IOException ex) {
                Loggers.systemLogger.error("{} - on saving metadata file to disk", cloudName, ex);
            }
        }
    }

    /**
     * Writes fragments as block0, block1 and so on under _tmp/fr followed by the object name. They
     * stay there until the next writeMetaFile for the same cloud moves them into that day's backup
     * directory.
     */
    public static void writeFragments(String objectName, List<byte[]> fragments, String cloudName) {
        synchronized (("metaOrFragsBackup" + cloudName).intern()) {
            try {
                Path backupPathFrames = AppDirs.getMetaBackupDir()
                        .resolve(CommonUtils.uuidFromString(cloudName))
                        .resolve("_tmp")
                        .resolve("fr" + objectName);

                Files.createDirectories(backupPathFrames);

                int ind = 0;
                for (byte[] fragment : fragments) {
                    // Files.write with no options creates the file or truncates an existing one
                    // with that name.
                    Files.write(backupPathFrames.resolve("block" + ind++), fragment);
                }
            } catch(IOException ex) {
                Loggers.systemLogger.error("{} - on saving fragment '{}' to disk", cloudName, objectName, ex);
            }
        }
    }

    /**
     * Keeps only the three newest dated backup directories.
     */
    private static void pruneOldBackups(Path backupDir) throws IOException {
        List<Path> children;
        try (Stream<Path> f = Files.list(backupDir)) {
            // Path.endsWith compares whole name elements, so only an entry named exactly _tmp is
            // skipped.
            children = f.filter(p -> !p.endsWith("_tmp")).toList();
        }
        // Three or fewer dated directories need no pruning.
        if (children.size() <= 3)
            return;

        try {
            List<DateTime> backupDays = children.stream()
                    .map(p -> CommonUtils.parseFileDate(p.getFileName().toString()))
                    .sorted()
                    .toList();

            // Dates are sorted oldest first, so with five directories the loop deletes the two
            // oldest.
            for (int i = 0; i < backupDays.size() - 3; i++) {
                // The name is rebuilt with formatFileDate, so this relies on parsing and
                // formatting a directory's date giving back the same name.
                CommonUtils.deleteRecursively(backupDir.resolve(CommonUtils.formatFileDate(backupDays.get(i))));
            }
        } catch (IllegalArgumentException e) {
            // A name that parseFileDate rejects becomes an IOException, which writeMetaFile logs.
            throw new IOException(e);
        }
    }

    /**
     * Fetches this object's block from every zone that did not answer OK and keeps the blocks that
     * decrypt and verify. Each kept block is paired with an OK metadata response; if no pair
     * works, two fetched blocks are paired with each other. Returns compressed plaintext for the
     * caller to decompress.
     */
    private static byte[] readFromOtherClouds(DataUnit dataUnit, StorageResponse[] responses, LinkedHashMap<Operation,Boolean> opsMap) throws StorageCloudException {
        // Fallback reads of the same object are serialized across threads, while different objects
        // proceed concurrently.
        synchronized (("SPECIAL_READ" + dataUnit.getObjectName()).intern()){
            BaseStorageConfig[] remoteObjectStorages = dataUnit.getZones();
            LinkedList<BaseStorageConfig> cloudObjsLeft = new LinkedList<>();
            // Get left remote clouds
            for(BaseStorageConfig remoteObjectStorage: remoteObjectStorages){
                boolean found = false;
                for(StorageResponse response: responses){
                    // A zone counts as answered when an OK response has a status code equal to the
                    // zone's index.
                    if (response != null && ((response.getStatusCode() == remoteObjectStorage.getIndex()) && response.isOk())){
                        found=true;
                    }
                }
                // Zones that returned a matching OK response already supplied a block and are not
                // fetched again.
                if (!found)
                    cloudObjsLeft.add(remoteObjectStorage);
            }
            LinkedList<SignedBlock> cloudBlocks = new LinkedList<>();
            for (BaseStorageConfig baseStorageModel: cloudObjsLeft){

                LockManager lockManager = null;
                for(Operation op: opsMap.keySet()){
                    // When several operations match the zone's driver id, the last one in opsMap's
                    // insertion order wins.
                    if (op.getPrimaryConnection().getCloudStatus().equals(baseStorageModel.getDriverId())){
                        lockManager = op.getPrimaryConnection();
                    }
                }

                CloudClientBuilder clientBuilder = new CloudClientBuilder(baseStorageModel)
                        .withContainer(baseStorageModel.getName())
                        .withObjectName(dataUnit.getObjectName());

                // A zone without a matching connection is skipped.
                if (lockManager == null){
                    continue;
                }
                byte[] data = null;
                try{
                    data = lockManager.getData(clientBuilder);
                }catch(StorageCloudException | StorageFaultException | StorageException2 | UnclassifiedStorageException storageCloudException){
                    // A zone whose fetch fails is skipped and the loop moves on to the next one.
                    storageCloudException.printStackTrace();
                    // Continue to next cloudObj ...
                    continue;
                }
                if (data == null){
                    System.err.println("ERROR 1 = "+dataUnit.getObjectName());
                    continue;
                }

                SignedBlock signedBlock = SignedBlock.fromBytes(data);
                if (signedBlock == null){
                    System.err.println("ERROR 2 = "+dataUnit.getObjectName());
                    continue;
                }

                // Try to decrypt and verify
                if(signedBlock.decryptAndVerify(dataUnit.getSecretKey())){
                    cloudBlocks.add(signedBlock);
                    // decode gets exactly two blocks: this fetched block plus, in turn, each OK
                    // response's metadata block.
                    EC.Block [] finalRes = new EC.Block[2];

                    finalRes[0] = signedBlock.toBlock();
                    StorageResponse response;
                    for(StorageResponse responseTmp: responses){
                        if(responseTmp != null && responseTmp.isOk() && responseTmp.getMetadataV6() != null) {
                            response = responseTmp;
                            finalRes[1] = response.getMetadataV6().toBlock();

                            byte [] decoded = null;
                            try{
                                // The version comes from the fetched block's parameters.
                                decoded = EC.getInstance(finalRes[0].parameters().version()).decode(finalRes);
                            }catch(UnsuccessfulDecodeException e){
                                e.printStackTrace();
                                continue;
                            }

                            byte[] chunkCompressed = null;
                            try {
                                chunkCompressed = AesEncryption.decrypt(dataUnit.getSecretKey(), decoded);
                            } catch (InvalidKeyException e) {
                                System.out.println("!!!!!!!!!!!!!!! 2222 ERROR FOR "+dataUnit.getObjectName());
                                // A decryption failure moves on to the next candidate response
                                // instead of aborting.
                                continue;
                            } catch (AesEncryption.DecryptionException e) {
                                System.out.println("!!!!!!!!!!!!!!! 1111 ERROR FOR "+dataUnit.getObjectName());
                                continue;
                            }
                            if(chunkCompressed != null){
                                if (signedBlock.getMetadata().getTag() != null){
                                    String dataHash = HashUtil2.toHashString(Sha2562.digest(chunkCompressed));
                                    String compareHash = new String(signedBlock.getMetadata().getTag(), CHARSET);
                                    // MessageDigest.isEqual compares the two hash strings' bytes;
                                    // on a mismatch the next response is tried. Without a tag, the
                                    // first decrypted result is returned as is.
                                    if(!MessageDigest.isEqual(dataHash.getBytes(CHARSET),compareHash.getBytes(CHARSET))){
                                        continue;
                                    }
                                }
                            }
                            return chunkCompressed;
                        }
                    }
                }
            }

            // Reached only when no fetched block worked with a response. With three verified
            // blocks, for example, the first two in zone order are decoded together.
            if (cloudBlocks.size() > 1){
                SignedBlock first = cloudBlocks.get(0);
                SignedBlock second = cloudBlocks.get(1);

                EC.Block [] finalRes = new EC.Block[2];

                finalRes[0] = first.toBlock();
                finalRes[1] = second.toBlock();

                byte [] decoded = null;
                try{
                    decoded = EC.getInstance(finalRes[0].parameters().version()).decode(finalRes);
                }catch(UnsuccessfulDecodeException e){
                    e.printStackTrace();
                    // Unlike the loop above, a failure here ends the read with an exception
                    // instead of trying another pair.
                    throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Error Decoding (EC).");
                }

                byte[] chunkCompressed = null;
                try {
                    chunkCompressed = AesEncryption.decrypt(dataUnit.getSecretKey(), decoded);
                } catch (InvalidKeyException e) {
                    System.out.println("!!!!!!!!!!!!!!! 3333 ERROR FOR "+dataUnit.getObjectName());
                    throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Error Decrypting data.");
                } catch (AesEncryption.DecryptionException e) {
                    System.out.println("!!!!!!!!!!!!!!! 4444 ERROR FOR "+dataUnit.getObjectName());
                    throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Error Decrypting data.");
                }
                if(chunkCompressed != null && first != null){
                    if (first.getMetadata().getTag() != null){
                        String dataHash = HashUtil2.toHashString(Sha2562.digest(chunkCompressed));
                        String compareHash = new String(first.getMetadata().getTag(), CHARSET);
                        // The reference is the first block's tag; a mismatch throws.
                        if(!dataHash.equals(compareHash)){
                            throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Integrity check error (wholeDataHash)");
                        }
                    }
                }
                return chunkCompressed;
            }
            // Invalid cloudBlocks array length (maybe 1 or less)
            throw new StorageCloudException(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,"Read: Integrity check error (wholeDataHash)");
        }
    }
}
