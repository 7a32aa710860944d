/*
 * Tracks S3 multipart uploads. Each upload's S3Settings is stored in the MultipartRepository and
 * cached in a concurrent map, and each part is stored as a SealedKeyRecord under a name built from
 * the upload id and part number. createUpload registers an upload and uploadPart saves its parts.
 * completeUpload checks the client's part list, lays the parts end to end in the file node and
 * marks them revoked in one batch. finishUpload then deletes every part and the upload record,
 * drops the blocks of unrevoked parts when the node is not kept, and updates size statistics.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.rocksdb.repository.MultipartRepository;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class MultipartUploadManager {
   /**
    * Cache of uploads by id. Entries are added by createUpload or on the first repository lookup,
    * and removed by finishUpload.
    */
   private final Map<String, S3Settings> uploads = new ConcurrentHashMap<>();
   private final MultipartRepository repository;

   public MultipartUploadManager() throws DataPlaneInitException {
      repository = new MultipartRepository();
   }

   /**
    * Checks the cache first, then the repository. An unknown id and an upload that is not enabled
    * both give NoSuchUpload.
    */
   public S3Settings getUpload(String uploadId) throws RequestException {
      S3Settings s3Settings = uploads.get(uploadId);
      if (s3Settings == null) {
         S3Settings upload = repository.findUpload(uploadId);
         if (upload == null) {
            throw new RequestException(RequestException.Type.NoSuchUpload);
         }
         // When two lookups race, computeIfAbsent keeps whichever instance reached the map first,
         // so both callers share one object.
         s3Settings = uploads.computeIfAbsent(uploadId, (key) -> {
            return upload;
         });
         // Only the caller whose own instance was stored opens a lease, so a racing lookup does
         // not open a second one.
         if (s3Settings == upload && upload.isEnabled()) {
            // an upload read back after a start: the stream its creation opened went with the run before
            upload.setStreamId(ObjectStore.getInstance().getS3Adapter().openLease(upload.getFileKey(), null, false).getStreamId());
         }
      }
      if (!s3Settings.isEnabled()) {
         throw new RequestException(RequestException.Type.NoSuchUpload);
      }
      return s3Settings;
   }

   public Stream<S3Settings> listUploads() {
      return repository.streamUploads();
   }

   public Stream<SealedKeyRecord> listParts(String uploadId) {
      // Lists parts from 0 up to maxPartCount. Whether the end is included is decided by
      // streamParts.
      return listPartsInRange(uploadId, 0, MultipartPartHandler.maxPartCount);
   }

   public Stream<SealedKeyRecord> listPartsInRange(String uploadId, int start, int end) {
      return repository.streamParts(uploadId, start, end);
   }

   /**
    * The id is a random 128-character string. The userId is recorded through setLastSync. The
    * upload is written to the repository and to the cache.
    */
   public String createUpload(String objectName, long userId, ObjectLockConfiguration lockConfiguration) {
      String uploadId = CommonUtils.randomString(128);
      S3Settings s3Settings = new S3Settings(uploadId, objectName, lockConfiguration);
      s3Settings.setLastSync(userId);
      repository.putUpload(uploadId, s3Settings);
      uploads.put(uploadId, s3Settings);
      return uploadId;
   }

   /**
    * The lock keeps the read and update of the retry counter and the part save from interleaving
    * across calls. When the last history entry is at least the counter, the counter becomes that
    * entry plus one and savePart is told to save the settings. For example, history ending in 4
    * with the counter at 3 sets it to 5. An upload id the repository does not know drops the part
    * without error.
    */
   public synchronized void uploadPart(String uploadId, int partNumber, long accountId, byte[] content, long size, SequenceTracker sequenceTracker) {
      List<Integer> history = sequenceTracker.getHistory();
      int lastSeen = history.isEmpty() ? -1 : history.getLast();
      S3Settings s3Settings = repository.findUpload(uploadId);
      if (s3Settings != null) {
         AtomicInteger retryCounter = s3Settings.getRetryCounter();
         boolean save = false;
         if (lastSeen >= retryCounter.get()) {
            retryCounter.set(lastSeen);
            retryCounter.incrementAndGet();
            save = true;
         }
         SealedKeyRecord record = new SealedKeyRecord(partNumber, accountId, content, size, history);
         String partName = MultipartPartHandler.formatPartName(uploadId, partNumber);
         repository.savePart(partName, record, s3Settings, save);
      }
   }

   /**
    * Every part record is deleted in one batch. When saveNode is false, parts not revoked by
    * completeUpload have their blocks queued for removal and their sizes counted. When saveNode
    * and updateStats are both true, every part's size is counted.
    */
   public void finishUpload(String uploadId, boolean saveNode, FileNode fileNode, boolean updateStats, FileVersion appliedVersion, Map<Integer, BlockMetadata> replacedBlocks, Map<Integer, BlockMetadata> addedBlocks) {
      String bucket = fileNode.getBucket()
            .getName();
      // the blocks of the parts lie in the cache file of the version they were written to
      long fileId = fileNode.getCurrentVersion() == null ? fileNode.getFileId() : fileNode.getCurrentVersion().getInodeNumber();
      BatchWriter batchWriter = repository.newWriteBatch();
      Map<Integer, BlockMetadata> toRemove = new HashMap<>();
      AtomicLong lengthAcc = new AtomicLong(0);
      try (Stream<SealedKeyRecord> parts = listParts(uploadId)) {
         parts.forEach(record -> {
            boolean removeObject = !saveNode && !record.getRevoked();
            if (removeObject) {
               for (Integer index : record.getIndexes()) {
                  BlockMetadata blockMetadata = fileNode.getBlock(index);
                  if (blockMetadata != null) {
                     System.out.println(
                           "remove non-completed block " + index + "_" + blockMetadata.getKey());
                     toRemove.put(index, blockMetadata);
                  }
               }
               // getLastUsedAt is the value completeUpload sums as the part size and checks
               // against minPartSize.
               lengthAcc.addAndGet(record.getLastUsedAt());
            } else if (saveNode && updateStats) {
               lengthAcc.addAndGet(record.getLastUsedAt());
            }
            repository.deletePart(record.getName(), batchWriter);
         });
      }
      // Part deletions are committed before the blocks are dropped and before the upload record is
      // deleted.
      batchWriter.commit();
      if (!toRemove.isEmpty()) {
         ObjectStore.getInstance()
               .getCore()
               .dropMissingBlocks(bucket, fileId, toRemove);
      }
      repository.deleteUpload(uploadId);
      uploads.remove(uploadId);
      // Sizes change only when updateStats is set. With saveNode true, a 20 MiB node whose parts
      // total 20 MiB gets the version delta applied and then updateSizes(node, 20 MiB, 20 MiB).
      // With saveNode false, diff stays 0 and only the dropped parts' total is passed. If both
      // values are zero, updateSizes is skipped.
      if (updateStats) {
         long totalLength = lengthAcc.get();
         long diff = 0;
         if (saveNode) {
            diff = fileNode.getSize();
            VersionCostCalc.applyVersionDelta(0, 0, fileNode, appliedVersion, ObjectStore.getInstance().getCore(), false, replacedBlocks, addedBlocks);
         }
         if (diff != 0 || totalLength != 0) {
            ObjectStore.getInstance().getCore().updateSizes(fileNode, totalLength, diff);
         }

         // Only an unsaved node is marked finished and saved here, and only inside the stats
         // branch.
         if (!saveNode) {
            fileNode.markFinished();
            ObjectStore.getInstance()
                  .getCore()
                  .saveNode(fileNode);
         }
      }
   }

   /**
    * Part numbers must strictly rise, with gaps allowed: 1, 3, 4 passes, but 1, 3, 3 or 2, 1 fails
    * with InvalidPartOrder. The digest receives each part's payload in list order. Revoked parts
    * are written to a batch that is committed only after every part has passed, so a rejected list
    * leaves the stored parts unrevoked.
    */
   public void completeUpload(MessageDigest digest, S3Settings uploadMetadata, FileNode fileNode, CompleteMultipartUpload request) throws RequestException {
      String uploadId = uploadMetadata.getName();
      AtomicLong sizeUsed = new AtomicLong(0);
      ConcurrentSkipListSet<BlockOffsetInfo> blockOffsets = new ConcurrentSkipListSet<>();
      int currentIndex = 0;
      // The last listed part number counts as the final part, which alone may be small. An empty
      // parts list is rejected as an invalid part.
      if (request.parts.isEmpty()) {
         throw new RequestException(RequestException.Type.InvalidPart);
      }
      // The highest number in the list, since the order check below requires it to be last.
      int partCount = request.parts.getLast().partNumber;

      BatchWriter batchWriter = repository.newWriteBatch();

      for (CompletedPart clientPart : request.parts) {
         int partNumber = clientPart.partNumber;
         String partEtag = clientPart.eTag;

         //throw if part order is wrong
         if (partNumber > currentIndex) {
            currentIndex = partNumber;
         } else {
            throw new RequestException(RequestException.Type.InvalidPartOrder);
         }
         String partId = MultipartPartHandler.formatPartName(uploadId, partNumber);
         SealedKeyRecord keyRecord = repository.getPart(partId);

         validatePart(keyRecord, partEtag, partNumber, partCount);

         assignPartOffsets(keyRecord, sizeUsed, blockOffsets, fileNode);
         // Offsets are assigned from the size before this part, and only then is the part's size
         // added. A running total above maxObjectSize rejects the whole request.
         long accumulatedSize = sizeUsed.addAndGet(keyRecord.getLastUsedAt());
         if (accumulatedSize > MultipartPartHandler.maxObjectSize) {
            throw new RequestException(RequestException.Type.EntityTooLarge);
         }

         // These are the same payload bytes whose hex or base64 form is compared with the client's
         // ETag.
         digest.update(keyRecord.getPayload());
         keyRecord.revoke();
         repository.putPart(partId, keyRecord, batchWriter);
      }
      batchWriter.commit();
      fileNode.setPartOffsets(blockOffsets);
      // The object is the parts one after the other.
      fileNode.getMetadata().setSize(sizeUsed.get());
      fileNode.getCurrentVersion().setSize(sizeUsed.get());
      ObjectStore.getInstance()
            .getCore()
            .saveNode(fileNode);
      Loggers.systemLogger.debug("DONE w/ multipart: {}", blockOffsets);
   }

   /**
    * A part's blocks start at the current total s and sit one default block size B apart: s, s+B,
    * s+2B, and so on. The i == 0 branch gives the same value the general formula would. Each
    * offset is also written into the matching block of the current version.
    */
   private void assignPartOffsets(SealedKeyRecord keyRecord, AtomicLong sizeUsed, ConcurrentSkipListSet<BlockOffsetInfo> blockOffsets, FileNode fileNode) {
      List<Integer> indexes = keyRecord.getIndexes();
      Map<Integer, BlockMetadata> blocks = fileNode.getCurrentVersion()
            .getBlocks();
      for (int i = 0; i < indexes.size(); i++) {
         Integer blockIndex = indexes.get(i);
         Long offset;
         if (i == 0) {
            offset = sizeUsed.get();
         } else {
            // each further block of a part starts 16 MiB after the previous one
            offset = sizeUsed.get() + (long) i * FileVersion.DEFAULT_BLOCK_SIZE;
         }
         blockOffsets.add(new BlockOffsetInfo(offset, blockIndex));
         blocks.get(blockIndex)
               .setOffset(offset);
      }
   }

   private void validatePart(SealedKeyRecord keyRecord, String partEtag, int partNumber, int partCount) throws RequestException {
      if (keyRecord == null) {
         throw new RequestException(RequestException.Type.InvalidPart);
      }

      if (partEtag != null) {
         if (!partEtag.equals(S3ObjectUtils.toHexEtag(keyRecord.getPayload())) && !partEtag.equals(S3ObjectUtils.toBase64Etag(keyRecord.getPayload()))) {
            throw new RequestException(RequestException.Type.InvalidPart);
         }
      }
      // Only the part whose number equals the last listed number may be smaller than minPartSize.
      if (partNumber != partCount) {
         if (keyRecord.getLastUsedAt() < MultipartPartHandler.minPartSize) {
            throw new RequestException(RequestException.Type.EntityTooSmall);
         }
      }
   }

   public void cleanUp() {
      repository.close();
   }


}
