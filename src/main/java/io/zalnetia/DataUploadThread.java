package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.DataUploadQueue;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheOperations;
import io.zalnetia.core.storageService.cache.CachedBlock;
import io.zalnetia.core.storageService.events.FileEventType;

import java.time.Duration;
import java.util.Objects;

/**
 * Single worker that takes blocks from the upload queue, groups them into aggregations and hands
 * each finished aggregation to the uploader. It runs until interrupted; shutdown() is the way to
 * stop it.
 */
public class DataUploadThread extends Thread {

  /**
   * Pause between connection checks while offline, before any block is taken from the queue.
   */
  private static final Duration POLL_INTERVAL = Duration.ofSeconds(1);


  private final UploadQueue uploadQueue;
  private final DataUploadQueue repository;
  private final StorageAccessor uploader;
  private final FileEventNotifier eventNotifier;


  public DataUploadThread(
      UploadQueue uploadQueue,
      DataUploadQueue repository,
      StorageAccessor uploader,
      FileEventNotifier eventNotifier
  ) {
    this.uploadQueue = Objects.requireNonNull(uploadQueue);

    this.repository = Objects.requireNonNull(repository);
    this.uploader = Objects.requireNonNull(uploader);
    this.eventNotifier = Objects.requireNonNull(eventNotifier);
  }

  @Override
  public void run() {
    setName("DataUploadThread-" + threadId());

    // State kept across loop passes. heldCandidate is a block to feed again before dequeuing
    // another. pendingAggregation is the aggregation still open for more blocks. pendingSourcePath
    // narrows the next dequeue. waited records whether the one pause before committing has
    // happened.
    BlockInfo heldCandidate = null;
    AggregationRequest pendingAggregation = null;
    String pendingSourcePath = null;
    int waited = 0;

    try {
      while (!Thread.currentThread().isInterrupted()) {
        while (!ConnectionMonitor.isConnected()) {
          Thread.sleep(POLL_INTERVAL);
        }

        // The filter is built from the open aggregation and its source path, so the next dequeue
        // picks blocks that can join it.
        UploadCandidate uploadCandidate = uploadQueue.createBlockFilter(pendingAggregation, pendingSourcePath);
        boolean noAggregation = pendingAggregation == null;
        // A held block always takes priority, so a block not fully consumed is finished before a
        // new one is dequeued.
        BlockInfo candidate = heldCandidate != null
                ? heldCandidate
                : repository.dequeue(noAggregation, uploadCandidate);
        // With no block and no open aggregation there is nothing to commit, so the loop goes back
        // to the connection check.
        if (candidate == null && noAggregation) {
          continue;
        }

        BlockVersionId blockVersionId = null;

        try {
          Aggregation r;

          if (candidate != null) {
            // A new block arrived, so the pause before committing an open aggregation starts over.
            waited = 0;
            blockVersionId = candidate.toKey();
            String blockName = candidate.getName();
            short flags = candidate.getFlags();

            AggregationOutcome outcome = uploadQueue.aggregateBlock(
                    blockName,
                    blockVersionId,
                    candidate.getSize(),
                    pendingAggregation,
                    flags,
                    candidate.isCompressed()
            );

            if (outcome.isError()) {
              if(!outcome.isRetryable()){
                // invalid block that cannot be recovered: drop it and report the error
                FileSystemCore.instance.logMessage("\t-- ON_DATA_UPLOAD_THREAD :: cannot upload and cannot recover due to invalid object -> block = " + candidate.getPath() + ". Reason = " + outcome.getMessage());

                // The block is marked sent so it is not dequeued again, and UPLOAD_ERROR is
                // published for its inode, UPLOAD_FINISHED for an outdated version (as for one
                // markUploaded finds obsolete): the later version's upload reports the file.
                // pendingAggregation is left as it is.
                uploadQueue.removeNamespace(blockVersionId.toString());

                repository.markObjectSent(candidate);

                this.eventNotifier.publish(blockVersionId.getInode(),
                        outcome.isOutdated() ? FileEventType.UPLOAD_FINISHED : FileEventType.UPLOAD_ERROR);
              }else{
                //reset the block by updating the block info in rocksdb upload queue
                repository.setBlockStatus(DataUploadQueue.keyOf(candidate.getPath(), candidate.getName()), false);
              }

              // move to the next block
              pendingSourcePath = null;
              // The failed block is not held, so the next pass dequeues a fresh one.
              heldCandidate = null;

              continue;

            }

            // The connection is checked again because aggregation can take time after the check at
            // the top of the loop.
            while (!ConnectionMonitor.isConnected()) {
              Loggers.systemLogger.warn("======================== WAITING FOR CONNECTION TO UPLOAD {}", blockVersionId);
              Thread.sleep(2000L);
            }

            AggregationResult status = outcome.getResult();
            // A null result means the block joined the open aggregation and nothing is ready to
            // upload yet. The aggregation stays open and its source path filters the next dequeue.
            if (status == null) {
              pendingAggregation = outcome.getRequest();
              pendingSourcePath = candidate.getSourcePath();
              heldCandidate = null;
              continue;
            } else {
              r = status.getAggregation();
              pendingAggregation = null;
              // An incomplete status means the block was not fully consumed. It is held and fed
              // again on the next pass.
              if (status.isComplete()) {
                heldCandidate = null;
              } else {
                heldCandidate = candidate;
              }
            }
          } else {
            // no new block while an aggregation is open: wait once, then commit the aggregation
            if (waited == 0) {
              Loggers.systemLogger.debug("aggregation {} is open w/ #links {}, but waiting for more blocks....",
                  pendingAggregation.getSegments().getFirst().getName(), pendingAggregation.getSegments().size());

              // Sleeps once so more blocks can join. The next pass with no block commits the
              // aggregation.
              Thread.sleep(FileSystemCore.instance.retryDelayMillis());
              waited = 1;
              continue;
            }

            AggregationOutcome outcome = uploadQueue.aggregateRequest(pendingAggregation);
            if (outcome.isError()) {
              if(!outcome.isRetryable()){
                handleInvalidAggregation(outcome, pendingAggregation);
                pendingAggregation = null;
                pendingSourcePath = null;

                continue;
              }
              // retryable: the aggregation stays open and the pause before committing runs again
              waited = 0;
              continue;
            }

            r = outcome.getResult().getAggregation();
            pendingAggregation = null;
          }

          long inode;
          // A multi-block aggregation has no single inode, so -1 is passed to removeInodeMetadata.
          // A single block's inode is parsed from its name.
          if (r.getBlocks().size() > 1) {
            inode = -1;
          } else {
            inode = BlockVersionId.parseInode(r.getBlocks().getFirst().getName());
          }

          // Effectively final copies for capture by the callback.
          Aggregation rb = r;
          long node = inode;

          pendingSourcePath = null;

          if(r.getBlocks().size() > 1) {
            Loggers.systemLogger.debug("Uploading aggregation {} w/ #links {}, size {}", r.getFirstBlockKey(), r.getBlocks().size(), r.getTotalSize());
          }

          uploader.uploadData(r, (result) -> {
            switch (result.getType()) {
              case OK:
                // On success the target is recorded before the blocks are marked uploaded,
                // released and removed from the queue. Only then is UPLOAD_FINISHED published.
                rb.setUploadTarget(result.getUploadMode(), result.getCloudLocation(), result.getCloudType(), result.getSizes());

                uploadQueue.markUploaded(rb);
                uploadQueue.removeInodeMetadata(node);
                uploadQueue.releaseBlocks(rb);
                repository.removeSentBlocks(rb);

                this.eventNotifier.publish(rb.getBlocks(), FileEventType.UPLOAD_FINISHED);
                break;
              case ERROR:
                uploadQueue.removeInodeMetadata(node);
                handleAggregationFailure(rb, result.getErrorMessage());
                break;
              case NO_INTERNET:
                uploadQueue.removeInodeMetadata(node);
                // Offline, nothing is released. The blocks stay queued with their status updated.
                repository.updateBlocksStatus(rb, true);
                break;
              case UPLOAD_NO_DATA_IN_CACHE:
                uploadQueue.removeInodeMetadata(node);
                handleUploadFailure(rb);
                break;
              case OUTDATED_VERSION:
                // cancelled for a later version of its block under the same object name: dropped as markUploaded
                // drops a version it finds obsolete, and the later version's upload reports the file
                uploadQueue.removeInodeMetadata(node);
                uploadQueue.releaseBlocks(rb);
                repository.removeSentBlocks(rb);
                this.eventNotifier.publish(rb.getBlocks(), FileEventType.UPLOAD_FINISHED);
                break;
            }
          });
        } catch (InterruptedException interrupted) {
          // keep the interrupt so the loop stops
          Thread.currentThread().interrupt();
        } catch (OutOfMemoryError e) {
          // An interrupt during this sleep escapes to the outer catch and ends the thread.
          Thread.sleep(250L);
          Loggers.systemLogger.error("------ OUT OF MEMORY: DATA UPLOAD THREAD CONTINUING");

          // blockVersionId is null when an open aggregation was being committed, so no per-inode
          // event is sent then.
          if (blockVersionId != null) {
            uploadQueue.removeInodeMetadata(blockVersionId.getInode());
            this.eventNotifier.publish(blockVersionId.getInode(), FileEventType.UPLOAD_ERROR);
          }
        } catch (Throwable t) {
          Loggers.systemLogger.error("UNCAUGHT EXCEPTION WHILE PROCESSING UPLOAD {}", candidate == null ? "Aggregation commit" : candidate.getPath(), t);

          // As for an invalid block: marked sent so it is not dequeued again and a pause does not
          // wait for it, and it is not held.
          if (candidate != null) {
            repository.markObjectSent(candidate);
          }
          pendingSourcePath = null;
          heldCandidate = null;

          if (blockVersionId != null) {
            uploadQueue.removeInodeMetadata(blockVersionId.getInode());
            this.eventNotifier.publish(blockVersionId.getInode(), FileEventType.UPLOAD_ERROR);
          }
        }
      }
    } catch (InterruptedException ignored) {
    } catch (RuntimeException | Error t) {
      Loggers.systemLogger.error("DataUploadThread exited with error!", t);
    }
  }

  /**
   * Releases every segment of an aggregation that cannot be uploaded, removes the segments from
   * the queue and reports UPLOAD_ERROR for all of them.
   */
  private void handleInvalidAggregation(
      AggregationOutcome outcome,
      AggregationRequest aggregation
  ) {
    FileSystemCore.instance.logMessage("\t-- ON_DATA_UPLOAD_THREAD :: cannot upload and cannot recover due to invalid objects -> first in aggregation = " + aggregation.getSegments().getFirst().getName() + " with size {} " + aggregation.getSegments().size() + ". Reason = " + outcome.getMessage());

    Aggregation uploadAggregation = new Aggregation(
        aggregation.getName(),
        aggregation.getSegments(),
        null,
        aggregation.getVersion());

    uploadQueue.releaseBlocks(uploadAggregation);
    repository.removeSentBlocks(uploadAggregation);

    this.eventNotifier.publish(aggregation.getSegments(), FileEventType.UPLOAD_ERROR);

  }

  /**
   * Decides the fate of each block after an upload error. If the cache is down or the block can be
   * recovered, the block is retried. If the block is still cached, its status is set to true.
   * Otherwise it is released, recorded as sent and reported.
   */
  private void handleAggregationFailure(
      Aggregation aggregation,
      String uploadKey
  ) {
    boolean multipleObjects = aggregation.getBlocks().size() > 1;
    String aggregationId = aggregation.getFirstBlockKey();
    logUploadError(aggregation, multipleObjects, aggregationId);


    for (CachedBlock cached : aggregation.getBlocks()) {
      // True only for the block whose name equals the key passed in with the error.
      boolean isLakeStorageBlock = cached.getName().equals(uploadKey);

      CacheInstance instance = cached.getCache();
      if (instance == null) {
        // A block with no cache instance is skipped here, so its queue status is left unchanged.
        continue;
      }

      if (!instance.isAvailable()) {
        logSendFailure(cached, multipleObjects, aggregationId);

        repository.updateBlockStatus(DataUploadQueue.keyOf(cached.getName(), aggregation.getName()), false, isLakeStorageBlock);

        // mark it for another upload attempt
        continue;
      }

      // check if the block is present in cache storage
      boolean readFromCache = CacheOperations.fileExists(cached.getCache(), cached.getCacheContext(), cached.getName(), new BlockDataSource(cached.getBlockId()));
      if (readFromCache) {
        repository.updateBlockStatus(DataUploadQueue.keyOf(cached.getName(), aggregation.getName()), true, isLakeStorageBlock);

        continue;
      }

      // if the block can be recovered, mark it for another upload attempt
      boolean blockCorrupted = eventNotifier.canRecover(instance);
      if (blockCorrupted) {
        logSendFailure(cached, multipleObjects, aggregationId);

        repository.updateBlockStatus(DataUploadQueue.keyOf(cached.getName(), aggregation.getName()), false, isLakeStorageBlock);

        continue;
      }

      // block is neither cached nor recoverable: treat it as sent and report an upload error for it
      logBlockInAggregationError(multipleObjects, aggregationId, cached);

      uploadQueue.releaseBlock(cached);
      repository.recordSentBlock(cached.getName(), aggregation.getName(), cached.getBlockSize());

      this.eventNotifier.publish(BlockVersionId.parseInode(cached.getName()), FileEventType.UPLOAD_ERROR);
    }
  }

  private static void logUploadError(Aggregation aggregation, boolean multipleObjects, String aggregationId) {
    if (multipleObjects) {
      Loggers.systemLogger.error("\t-- ON_DATA_UPLOAD_THREAD :: error uploading -> aggregation id {}, blockId = {}, version = {}", aggregationId, aggregation.getFirstBlockName(), aggregation.getFirstBlockIndex());

      FileSystemCore.instance.logMessage("\t-- ON_DATA_UPLOAD_THREAD :: error uploading -> AggregationId = " + aggregationId + ", block = " + aggregation.getFirstBlockName() + ", version = " + aggregation.getFirstBlockIndex());
    } else {
      Loggers.systemLogger.error("\t-- ON_DATA_UPLOAD_THREAD :: error uploading -> block = {}, version = {}", aggregation.getFirstBlockName(), aggregation.getFirstBlockIndex());

      FileSystemCore.instance.logMessage("\t-- ON_DATA_UPLOAD_THREAD :: error uploading -> block = " + aggregation.getFirstBlockName() + ", version = " + aggregation.getFirstBlockIndex());
    }
  }

  /**
   * Logs only for multi-block aggregations. A single block's error is already logged by
   * logUploadError.
   */
  private static void logBlockInAggregationError(boolean multipleObjects, String aggregationId, CachedBlock cached) {
    if (multipleObjects) {
      Loggers.systemLogger.error("\t-- ON_DATA_UPLOAD_THREAD :: error uploading block in aggregation -> aggregation id {}, blockVersionId = {}", aggregationId, cached.getName());

      FileSystemCore.instance.logMessage("\t-- ON_DATA_UPLOAD_THREAD :: error uploading block in aggregation -> AggregationId = " + aggregationId + ", blockVersionId = " + cached.getName());
    }
  }

  /**
   * Handles an upload that found no data in cache for the block(s) of the aggregation.
   * <p>
   * Blocks whose cache is unavailable, that are still cached, or that can be recovered are marked for another attempt.
   * All other blocks are treated as sent and an upload error event is published for them.
   *
   * @param aggregation The aggregation that failed to upload.
   */
  private void handleUploadFailure(Aggregation aggregation) {
    boolean multipleObjects = aggregation.getBlocks().size() > 1;
    String aggregationId = aggregation.getFirstBlockKey();

    logMissingData(aggregation, multipleObjects, aggregationId);

    for (CachedBlock cached : aggregation.getBlocks()) {
      CacheInstance instance = cached.getCache();
      // Unlike handleAggregationFailure, a block with no cache instance falls through and is
      // treated as sent.
      if (instance != null) {

        // if cache is down we will retry sending the uploads
        if (!instance.isAvailable()) {
          logSendFailure(cached, multipleObjects, aggregationId);
          repository.setBlockStatus(DataUploadQueue.keyOf(cached.getName(), aggregation.getName()), false);

          // mark it for another upload attempt
          continue;
        }

        // check if the block is present in cache storage
        boolean readFromCache = CacheOperations.fileExists(cached.getCache(), cached.getCacheContext(), cached.getName(), new BlockDataSource(cached.getBlockId()));
        if (readFromCache) {
          repository.setBlockStatus(DataUploadQueue.keyOf(cached.getName(), aggregation.getName()), true);

          continue;
        }

        // if the block can be recovered, mark it for another upload attempt
        boolean blockCorrupted = eventNotifier.canRecover(instance);
        if (blockCorrupted) {
          logSendFailure(cached, multipleObjects, aggregationId);
          repository.setBlockStatus(DataUploadQueue.keyOf(cached.getName(), aggregation.getName()), false);

          continue;
        }
      }

      // block is neither cached nor recoverable: treat it as sent and report an upload error for it
      if (instance != null) {
        logSendFailure(cached, multipleObjects, aggregationId);
      }

      uploadQueue.releaseBlock(cached);
      repository.recordSentBlock(cached.getName(), aggregation.getName(), cached.getBlockSize());

      this.eventNotifier.publish(BlockVersionId.parseInode(cached.getName()), FileEventType.UPLOAD_ERROR);
    }
  }

  /**
   * The cache state and presence are queried again just for the log text.
   */
  private void logSendFailure(CachedBlock cached, boolean multipleObjects, String aggregationId) {
    if (multipleObjects) {
      FileSystemCore.instance.logMessage("Sending Thread: something went wrong uploading the aggregation "
          + aggregationId + "!" + " Impossible to get data from disk. "
          + " Cache is active? " + cached.getCache().isAvailable()
          + " Object " + cached.getName() + " is cached? " + CacheOperations.fileExists(cached.getCache(), cached.getCacheContext(), cached.getName(), new BlockDataSource(cached.getBlockId())));
    } else {
      FileSystemCore.instance.logMessage("Sending Thread: something went wrong uploading the block "
          + cached.getName() + "!"
          + " Impossible to get data from disk. "
          + " Cache is active? " + cached.getCache().isAvailable()
          + " is cached? " + CacheOperations.fileExists(cached.getCache(), cached.getCacheContext(), cached.getName(), new BlockDataSource(cached.getBlockId())));
    }
  }

  private void logMissingData(Aggregation aggregation, boolean multipleBlocks, String aggregationId) {
    if (multipleBlocks) {
      System.err.println(
          "--------- UPLOAD THREAD - DATA IS NULL - " + "on Aggregation size = " + aggregation.getBlocks().size() + " id " + aggregationId);
    } else {
      System.err.println(
          "--------- UPLOAD THREAD - DATA IS NULL - " + ": "
              + aggregation.getFirstBlockName() + "_" + aggregation.getFirstBlockIndex());
    }
  }

  /**
   * Notifies the internal thread to stop.
   */
  public void shutdown() {
    // This interrupts the polling sleeps and stops the loop at its next check.
    this.interrupt();
  }
}
