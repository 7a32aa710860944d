/*
 * Gives the S3 layer one process-wide entry point into the filesystem core. It tracks at most one
 * asynchronous PUT per lower-cased bucket name and runs those PUTs on a priority thread pool. It
 * also answers bucket, object, listing and multipart-upload queries by delegating to the core, the
 * S3Adapter and the upload manager. For an async PUT, prepareAsyncOp registers the request and
 * aborts any earlier one, executeAsyncTask submits the work with a priority taken from a retry
 * context, and asyncCompletion resumes the request or writes an error. endAsyncOp then clears the
 * registration. getInstance returns null until init has run.
 */
package io.zalnetia.core.dataPlane.s3;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.zalnetia.S3ObjectUtils;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.MultipartUploadManager;
import io.zalnetia.CompleteMultipartUpload;
import io.zalnetia.NotADirectoryException;
import io.zalnetia.PriorityExecutor;
import io.zalnetia.PriorityTask;
import io.zalnetia.S3Settings;
import io.zalnetia.SealedKeyRecord;
import io.zalnetia.SequenceTracker;
import io.zalnetia.ServiceRegistry;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.S3Configuration;
import io.zalnetia.client.model.S3Credential;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.dataPlane.s3.async.AbortedException;
import io.zalnetia.core.dataPlane.s3.async.AsyncOperation;
import io.zalnetia.core.dataPlane.s3.async.Condition2;
import io.zalnetia.core.dataPlane.s3.async.OutdatedPutException;
import io.zalnetia.core.dataPlane.s3.async.PutVersion;
import io.zalnetia.core.dataPlane.s3.async.S3AsyncContext;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ObjectStore {
    /**
     * Thread count of the PriorityExecutor that runs async PUT tasks and their completion
     * callbacks.
     */
    private static final int POOL_SIZE = 40;
    /**
     * A retry context is dropped once it has gone this long without being read or written.
     */
    private static final Duration CACHE_EXPIRY = Duration.ofMinutes(30);

    /**
     * Set by init and null until then; getInstance hands out whatever the last init stored.
     */
    private static ObjectStore instance;

    private final S3Adapter s3Adapter;
    private final ZalnetiaSettings configuration;
    private final FileSystemCore core;
    private final Vertx vertx;
    private final ExecutorService executor;
    // Key is lower cased bucket name
    private final ConcurrentMap<String, AsyncOperation> asyncOperations;
    // Key is lower cased bucket name
    private final Cache<String, PutVersion> retryContexts;

    /**
     * The retry cache expires after access, so each getIfPresent or get in canRetryAsyncOp,
     * getRetryContext and invalidateRetryContext restarts that entry's 30-minute timer.
     */
    private ObjectStore(ZalnetiaSettings configuration, FileSystemCore core, Vertx vertx) {
        this.s3Adapter = new S3Adapter(core);
        this.configuration = configuration;
        this.core = core;
        this.vertx = vertx;
        this.executor = new PriorityExecutor(POOL_SIZE);
        this.asyncOperations = new ConcurrentHashMap<>();
        this.retryContexts = CacheBuilder.newBuilder()
                .expireAfterAccess(CACHE_EXPIRY)
                .build();
    }

    /**
     * Each call builds a fresh store with its own pool and empty maps, replacing the previous
     * instance.
     */
    public static void init(ZalnetiaSettings configuration, FileSystemCore core, Vertx vertx) {
        instance = new ObjectStore(configuration, core, vertx);
    }

    public static ObjectStore getInstance() {
        return instance;
    }

    /**
     * Shuts down the one pool shared by async tasks and by the completion callbacks attached in
     * prepareAsyncOp and retryAsyncOp.
     */
    public void shutdown() {
        executor.shutdown();
    }

    public ZalnetiaSettings getConfiguration() {
        return configuration;
    }

    public Vertx getVertx() {
        return vertx;
    }

    public FileSystemCore getCore() {
        return core;
    }

    public S3Adapter getS3Adapter() {
        return s3Adapter;
    }

    /**
     * Looked up through the core's service registry on every call rather than held in a field.
     */
    public MultipartUploadManager getDataStore() {
        return core.getServiceRegistry().getUploadManager();
    }

    public ServiceRegistry getMetadata() {
        return core.getServiceRegistry();
    }

    /**
     * The returned callback runs on the executor once a task's completion future settles. On
     * success it only resumes the request. On failure it logs the error unless it is an
     * OutdatedPutException, and unregisters the operation through endAsyncOp with exceptional set
     * unless it is an AbortedException. It then writes an error response if none was sent and
     * resumes. A RuntimeException or Error escaping the callback is reported to the core and
     * rethrown.
     */
    public BiConsumer<Void, Throwable> asyncCompletion(String context,
                                                       S3RequestContext ctx,
                                                       String bucketName) {
        return (v, ex) -> {
            try {
                if (ex == null) {
                    // success
                    Loggers.systemLogger.debug("Completing async execution of {} for {} | {}", context,
                            bucketName, Integer.valueOf(System.identityHashCode(ctx.getAsyncContext())));
                    ctx.resume();
                } else {
                    try {
                        // the async operation has failed
                        if (!(ex instanceof OutdatedPutException)) {
                            Loggers.systemLogger.error("S3 async operation error for {}", context, ex);
                        }
                        // clear servicing metadata unless we have been aborted
                        if (!(ex instanceof AbortedException)) {
                            // Skipped for AbortedException, so an aborted operation's registration
                            // and retry context are not touched here.
                            endAsyncOp(ctx, bucketName, true);
                        }
                    } finally {
                        // The finally block writes the error and resumes even if endAsyncOp
                        // throws; the ended() check stops a second response being written onto one
                        // already finished.
                        if (!ctx.getResponse().ended()) {
                            if (ex instanceof RequestException) {
                                ((RequestException) ex).writeTo(ctx);
                            } else {
                                // Other failures are wrapped in a RequestException built from the
                                // message alone, so the original exception type is not sent.
                                new RequestException(ex.getMessage()).writeTo(ctx);
                            }
                        }
                        // quit
                        ctx.resume();
                    }
                }
            } catch (RuntimeException | Error e) {
                FileSystemCore.instance.reportError("ObjectUtils.asyncExecutionCompletion", e);
                throw e;
            }
        };
    }

    /**
     * Makes ctx the single registered operation for the lower-cased bucket name, then starts its
     * task. The put runs under the interned string "s3AsyncOp" plus that name, the same lock
     * endAsyncOp uses, so registrations change only while that lock is held. A replaced operation
     * is aborted outside the lock. Only if that abort succeeds is the retry count bumped and the
     * old request resumed so its handler can finish.
     */
    public void prepareAsyncOp(String bucketName, S3RequestContext ctx,
                               Condition2 runCondition) {
        Loggers.systemLogger.debug("Prepared an S3 async OP for path {}", bucketName);

        CompletableFuture<Void> completion = new CompletableFuture<>();
        AsyncOperation prevOp;
        String bLCase = bucketName.toLowerCase(Locale.ROOT);
        synchronized (("s3AsyncOp" + bLCase)
                .intern()) {
            prevOp = asyncOperations.put(bLCase, new AsyncOperation(ctx,
                    new ConcurrentLinkedQueue<>()));
        }
        if (prevOp != null) {
            Loggers.systemLogger.debug("Aborting a previously active S3 async OP for path {}", bucketName);
            if (prevOp.getRequestContext().getAsyncContext().abort()) {
                // This runs before executeAsyncTask below, so the new task's PriorityTask is built
                // from the incremented count.
                invalidateRetryContext(bucketName);
                prevOp.getRequestContext().resume();
            }
        }
        executeAsyncTask(bucketName, ctx, completion, runCondition);
        // The callback is attached after submission and runs on the executor, not on the thread
        // that completes the future.
        completion.whenCompleteAsync(asyncCompletion("PUT prepare", ctx,
                bucketName), executor);
    }

    /**
     * Reports whether this request repeats a recent attempt on the same name. It is false when
     * async writes are off or no context exists. A context whose generation, the Content-Length
     * recorded at creation, differs from this request's Content-Length is invalidated, so the next
     * getRetryContext builds a new one. For example, a stored 4096 with an incoming 4096 gives
     * true; an incoming 512 gives false and drops the entry. Content-Length must parse as a long
     * or parseLong throws NumberFormatException.
     */
    public boolean canRetryAsyncOp(String bucketName,
                                   S3RequestContext ctx) {
        if (!FileSystemCore.instance.isAsyncWriteEnabled()) {
            return false;
        }
        String lowerCase = bucketName.toLowerCase(Locale.ROOT);
        PutVersion putVersion = retryContexts.getIfPresent(lowerCase);
        if (putVersion == null) {
            Loggers.systemLogger.debug("New S3 OP for path {}", lowerCase);
            return false;
        } else if (Long.parseLong(ctx.getHeader(HttpHeaders.CONTENT_LENGTH)) != putVersion.getGeneration()) {
            Loggers.systemLogger.debug("S3 OP with different content-length for path {}", lowerCase);
            retryContexts.invalidate(lowerCase);
            return false;
        } else {
            Loggers.systemLogger.debug("Will retry S3 OP for path {}", lowerCase);
            return true;
        }
    }

    /**
     * Runs the task again for a request already registered by prepareAsyncOp, without touching
     * asyncOperations or aborting anyone; runContext only labels the callback's log messages.
     */
    public void retryAsyncOp(String bucketName, S3RequestContext ctx,
                             String runContext,
                             Condition2 runCondition) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        executeAsyncTask(bucketName, ctx, completion, runCondition);
        completion.whenCompleteAsync(asyncCompletion(runContext, ctx,
                bucketName), executor);
    }

    /**
     * Acts only while ctx is still the registered operation for the name. The identity check is
     * repeated under the lock before removal, because prepareAsyncOp may register a newer request
     * while the abort runs unlocked. An exceptional end aborts ctx and, only if that succeeds,
     * bumps the retry count and unregisters, keeping the retry context for a client retry. A
     * normal end discards the retry context outright and unregisters.
     */
    public void endAsyncOp(S3RequestContext ctx, String bucketName,
                           boolean exceptional) {
        boolean doUpload = false;
        String lowerCase = bucketName.toLowerCase(Locale.ROOT);
        synchronized (("s3AsyncOp" + lowerCase)
                .intern()) {
            AsyncOperation activeOp = asyncOperations.get(lowerCase);
            if (activeOp != null
                    && activeOp.getRequestContext().equals(ctx)) {
                doUpload = true;
            }
        }
        // doUpload is decided under the lock but acted on outside it, so the registration can
        // change before the branches below run.
        if (doUpload) {
            if (exceptional) {
                Loggers.systemLogger.debug("Aborting a currently active S3 async OP for path {}", bucketName);
                if (ctx.getAsyncContext().abort()) {
                    invalidateRetryContext(bucketName);
                    synchronized (("s3AsyncOp" + lowerCase)
                            .intern()) {
                        AsyncOperation activeOp = asyncOperations.get(lowerCase);
                        if (activeOp != null
                                && activeOp.getRequestContext().equals(ctx)) {
                            asyncOperations.remove(lowerCase);
                        }
                    }
                }
            } else {
                // A finished operation removes its retry context, so the next PUT with the same
                // length creates a new one instead of counting as a retry.
                retryContexts.invalidate(lowerCase);
                synchronized (("s3AsyncOp" + lowerCase)
                        .intern()) {
                    AsyncOperation activeOp = asyncOperations.get(lowerCase);
                    if (activeOp != null
                            && activeOp.getRequestContext().equals(ctx)) {
                        asyncOperations.remove(lowerCase);
                    }
                }
            }
        }
    }

    /**
     * Submits the work with the retry context's count as its PriorityTask priority. The body runs
     * only if startRunning() agrees. runCondition then reports whether the operation is complete,
     * and if so endAsyncOp unregisters it normally. If runCondition returns false, or startRunning
     * refuses, the registration and retry context stay in place. In every case the finally block
     * settles completion: exceptionally with the caught throwable, otherwise with null.
     */
    private void executeAsyncTask(String bucketName, S3RequestContext ctx,
                                  CompletableFuture<Void> completion,
                                  Condition2 runCondition) {
        S3AsyncContext asyncContext = ctx.getAsyncContext();
        PutVersion putVersion = getRetryContext(bucketName, ctx);
        Loggers.systemLogger.debug("Executing S3 async OP request asynchronous task for priority={} | handle={} | path {}",
                Integer.valueOf(putVersion.getCount()), Long.valueOf(asyncContext.getVersion()),
                bucketName);
        try {
            Future<?> future = executor.submit(new PriorityTask(putVersion.getCount(), () -> {
                boolean keepCtx = false;
                Throwable uncaugh = null;
                try {
                    if (asyncContext.startRunning()) {
                        // runCondition gets the shared PutVersion, whose generation and count stay
                        // in the cache between attempts.
                        keepCtx = runCondition.call(putVersion);
                        if (keepCtx) {
                            Loggers.systemLogger.debug("Finishing S3 async OP request for handle={} | path {}",
                                    Long.valueOf(asyncContext.getVersion()), bucketName);
                            endAsyncOp(ctx, bucketName, false);
                        }
                    }
                } catch (Throwable throwable) {
                    Loggers.systemLogger.error("S3 async OP task error for handle={} | path {}",
                            Long.valueOf(asyncContext.getVersion()), bucketName, throwable);
                    uncaugh = throwable;
                } finally {
                    // finish receives true only when runCondition returned true without throwing.
                    asyncContext.finish(keepCtx && uncaugh == null);
                    if (uncaugh != null) {
                        completion.completeExceptionally(uncaugh);
                    } else {
                        completion.complete(null);
                    }
                }
            }));
            // setFutures hands the task future and completion to the async context. A false result
            // fails completion with an OutdatedPutException, which asyncCompletion does not log.
            // If the task has already settled completion, this later completeExceptionally has no
            // effect.
            if (!asyncContext.setFutures(future, completion)) {
                completion.completeExceptionally(new OutdatedPutException());
            }
        } catch (Throwable t) {
            // A failed submit still fails completion and rethrows; the callers attach
            // asyncCompletion only after this method returns, so that step is never reached.
            completion.completeExceptionally(t);
            throw t;
        }
    }

    /**
     * Guava's Cache.get runs the loader only when no entry exists, creating a PutVersion from this
     * request's Content-Length. An existing entry is returned unchanged even if the lengths
     * differ. Checked loader exceptions arrive as ExecutionException and are rethrown with their
     * cause. Guava wraps unchecked ones, such as a NumberFormatException from parsing, in
     * UncheckedExecutionException, which passes through.
     */
    private PutVersion getRetryContext(String bucketName, S3RequestContext ctx) {
        try {
            String lCaseBucket = bucketName.toLowerCase(Locale.ROOT);
            return retryContexts.get(lCaseBucket, () -> {
                long contentLen = Long.parseLong(ctx.getHeader(HttpHeaders.CONTENT_LENGTH));
                Loggers.systemLogger.debug("Creating S3 async retry context for contentLength={} | path = {}",
                        Long.valueOf(contentLen), lCaseBucket);
                return new PutVersion(contentLen);
            });
        } catch (ExecutionException ignore) {
            throw new RuntimeException(ignore.getCause());
        }
    }

    /**
     * Keeps the entry and only increments its count, which the next executeAsyncTask uses as
     * priority; nothing happens when no context exists.
     */
    private void invalidateRetryContext(String bucketName) {
        String lCaseBucket = bucketName.toLowerCase(Locale.ROOT);
        PutVersion ctx = retryContexts.getIfPresent(lCaseBucket);
        if (ctx != null) {
            ctx.increment();
        }
    }

    /**
     * Null means either the volume is unknown or it has no S3 configuration; otherwise fromValue
     * converts the stored state.
     */
    public BucketVersioningState getBucketVersioning(String bucketID) {
        Volume volume = core.getVolumeByName(bucketID);
        if (volume != null) {
            S3Configuration s3Conf = volume.getS3Conf();
            if (s3Conf != null) {
                return BucketVersioningState.fromValue(s3Conf.getBucketVersioningState());
            }
        }
        return null;
    }

    public boolean isS3Enabled() {
        return core.isS3Enabled();
    }

    /**
     * Answers from the volume's maximum replication being above zero rather than by listing
     * children; an object with no resolvable volume gives AccessDenied.
     */
    public boolean bucketHasObjects(FileNode obj) throws RequestException {
        Volume volume = core.getVolumeOf(obj);
        if (volume != null) {
            int maxReplication = VolumeManager.getMaxReplication(volume);
            return maxReplication > 0;
        }
        throw new RequestException(RequestException.Type.AccessDenied);
    }

    /**
     * With a bucket name, four checks run in order, each with its own error. The volume must exist
     * (NoSuchBucket), expose the "s3" interface, have an entry for its id in the accessibility
     * settings, and have S3 enabled in that entry. A null bucket name skips these checks and
     * authenticates against a null volume. A null credential from the core becomes AccessDenied.
     */
    public S3Credential authorizeAccess(String accessKey,
                                        String bucketName) throws RequestException {
        Volume volume = null;
        if (bucketName != null) {
            volume = core.getVolumeByName(bucketName);
            if (volume == null) {
                throw new RequestException(RequestException.Type.NoSuchBucket);
            }
            if (!core.hasInterface(volume, "s3")) {
                throw new RequestException("S3 API interface is not available on this volume");
            }
            VolumeConfiguration configuration1 = null;
            Optional<VolumeConfiguration> configOpt = this.configuration.getVolumeAccessibility()
                    .getVolume(volume.getVolumeId());
            if (configOpt.isPresent()) {
                configuration1 = configOpt.get();
            } else {
                throw new RequestException(
                        "Could not find S3 API interface" + " accessibility for this volume");
            }
            if (!configuration1.isS3Enabled()) {
                throw new RequestException("S3 API interface is not enabled on this volume");
            }
        }
        S3Credential auth = core.authenticate(accessKey, volume);
        if (auth == null) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
        return auth;
    }

    /**
     * Relies on Volume equality for contains, and also requires the volume to be available and to
     * expose the "s3" interface.
     */
    private boolean isBucketInList(List<Volume> authorizedList,
                                   String bucketName) {
        Volume volume = core.getVolumeByName(bucketName);
        if (volume == null) {
            return false;
        }
        return authorizedList.contains(volume)
                && core.isVolumeAvailable(volume) && core.hasInterface(volume, "s3");
    }

    /**
     * Any lookup failure on the path, whether missing, not a directory or not allowed, reaches the
     * client as NoSuchKey.
     */
    private Stream<FileNode> listKeys(String bucketName) throws RequestException {
        try {
            return core.listChildren(bucketName).stream();
        } catch (MetadataNotFoundException | NotADirectoryException | OperationNotAllowedException ex) {
            throw new RequestException(RequestException.Type.NoSuchKey);
        }
    }

    public boolean isBucketLocked(String bucketName) {
        return core.isLocked(bucketName);
    }

    public boolean isBucketSuspended(String bucketName) {
        return core.isSuspended(bucketName);
    }

    public boolean isBucketArchived(String bucketName) {
        return core.isArchived(bucketName);
    }

    /**
     * Lists with no marker and returns fill's result as is; walkParents stops its loop once that
     * result is true.
     */
    private boolean keyExists(String bucketName,
                              ListingContext listingStatus) throws RequestException {
        try {
            return listingStatus.fill(bucketName, null);
        } catch (MetadataNotFoundException | NotADirectoryException | OperationNotAllowedException ex) {
            throw new RequestException(RequestException.Type.NoSuchKey);
        }
    }

    /**
     * Same as keyExists, but the listing is filled from the given marker.
     */
    private boolean keyExistsInPath(String bucketName, String marker,
                                    ListingContext listingStatus) throws RequestException {
        try {
            return listingStatus.fill(bucketName, marker);
        } catch (MetadataNotFoundException | NotADirectoryException | OperationNotAllowedException ex) {
            throw new RequestException(RequestException.Type.NoSuchKey);
        }
    }

    /**
     * With a bucket, a missing or suspended bucket gives an empty list rather than an error, and only directory
     * children are returned. Without one, auth must be non-null, and roots are filtered to the
     * volumes of its access key.
     */
    public List<AuthOptions> listObjects(S3Credential auth, String bucketName)
            throws RequestException {
        if (bucketName != null) {
            if (!core.bucketExists(bucketName) || isBucketSuspended(bucketName)) {
                return List.of();
            }
            return listKeys("/" + bucketName)
                    .filter(FileNode::isDirectory)
                    .map(fileNode -> new AuthOptions(fileNode.getName(),
                            Date.from(fileNode.getCreatedAt())))
                    .collect(Collectors.toList());
        } else {
            List<Volume> authorizedVolumes = core.getVolumesForAccessKey(auth.getAccessKey());
            // Besides matching the access key's volumes, isBucketInList drops roots whose volume
            // is unavailable or lacks the "s3" interface.
            return listKeys("/")
                    .filter(fileNode -> isBucketInList(authorizedVolumes, fileNode.getName()))
                    .map(fileNode -> new AuthOptions(fileNode.getName(),
                            Date.from(fileNode.getCreatedAt())))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Builds "/bucket/key", or "/key" with no bucket, and returns the entry's name and creation
     * time. A null entry and a NoSuchKey from the adapter both end as NoSuchBucket; other request
     * errors propagate unchanged.
     */
    public AuthOptions getObjectInfo(String bucketName, String key)
            throws RequestException {
        try {
            String objectPath = bucketName != null ? "/" + bucketName + "/" + key
                    : "/" + key;
            FileNode entry = s3Adapter.getEntry(objectPath);
            if (entry != null) {
                return new AuthOptions(entry.getName(), Date.from(entry.getCreatedAt()));
            }
        } catch (RequestException reqEx) {
            if (reqEx.getType() != RequestException.Type.NoSuchKey) {
                throw reqEx;
            }
        }
        throw new RequestException(RequestException.Type.NoSuchBucket);
    }

    /**
     * Depth-first walk that fills listingStatus until it is truncated or a fill returns true. Each
     * round lists key's path, from a marker derived for that path when no start marker is set,
     * else without one. If the listing neither truncated nor hit its limit, the last collected
     * entry is examined. A directory other than key itself is descended into, with level and
     * marker saved and restored around the recursive call so the outer loop resumes from
     * savedMark.
     */
    private void walkParents(BucketObject key, ListingContext listingStatus)
            throws RequestException {
        BucketObject childKey = null;
        boolean goBack = false;
        boolean exists = false;

        while (!listingStatus.isTruncated() && !exists) {
            String parent = null;
            // markerFor is consulted only while the start marker is empty; otherwise keyExists
            // fills without a path marker.
            if (listingStatus.getStartMarker().isEmpty()) {
                parent = listingStatus.markerFor(key.getPath());
            }
            if (parent != null) {
                exists = keyExistsInPath(key.getPath(), parent, listingStatus);
            } else {
                exists = keyExists(key.getPath(), listingStatus);
            }
            if (!listingStatus.isTruncated() && !listingStatus.isLimitReached()) {
                int lastObjInd = listingStatus.getObjects().size() - 1;
                if (lastObjInd >= 0) {
                    BucketObject lastObj = listingStatus.getObjects().get(lastObjInd);
                    // Files are not descended into, and the equality check keeps the walk from
                    // recursing into the directory being listed.
                    if (!(lastObj.isFile() || key.getPath().equals(lastObj.getPath()))) {
                        String savedMark = lastObj.getName();
                        boolean removed = false;
                        // With trailing slashes stripped, a directory such as "/b/dir/" is renamed
                        // "/b/dir" and removed from the results; the root "/" is left alone
                        // because its length is 1.
                        if (listingStatus.stripsTrailingSlash()) {
                            if (lastObj.getPath().length() > 1) {
                                if (lastObj.getPath().endsWith("/")) {
                                    lastObj.setPath(lastObj.getPath()
                                            .substring(0, lastObj.getPath().length() - 1));
                                    listingStatus.getObjects().remove(lastObjInd);
                                    removed = true;
                                }
                            }
                        }
                        // A directory matching the marker is pulled from the results if still
                        // there and recorded as the child marker; goBack keeps this for after the
                        // descent.
                        if (listingStatus.matchesMarker(lastObj.getPath())) {
                            childKey = lastObj;
                            if (!removed) {
                                listingStatus.getObjects().remove(lastObjInd);
                                removed = true;
                            }
                            listingStatus.setChildMarker(childKey.getPath());
                            goBack = true;
                        }
                        // Removable entries leave the results before the descent; removed keeps
                        // the same index from being removed twice.
                        if (lastObj.isRemovable() && !removed) {
                            listingStatus.getObjects().remove(lastObjInd);
                        }
                        // enterLevel and leaveLevel bracket the recursion; the child starts with
                        // an empty marker, and savedMark is put back afterwards.
                        listingStatus.enterLevel();
                        listingStatus.setMarker("", lastObj.getName());
                        walkParents(lastObj, listingStatus);
                        listingStatus.leaveLevel();
                        listingStatus.setMarker(savedMark, lastObj.getName());
                        // Once goBack is set it stays set for later rounds, so after each descent
                        // the child marker returns to the matched child; otherwise it is cleared.
                        if (goBack) {
                            listingStatus.setChildMarker(childKey.getPath());
                        } else {
                            listingStatus.setChildMarker((String) null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The ETag as PUT answers it: the stored MD5 tag (Base64, as GET sends it for Content-MD5) as
     * quoted hex; a multipart ETag is stored quoted as it is. Objects without it report "NA".
     */
    public String getObjectEtag(FileNode fileNode) {
        Map<String, byte[]> metaData = fileNode.getUserMetadata();
        if (metaData.containsKey(ZalnetiaSettings.s3Md5TagKey)) {
            String tag = new String(metaData.get(ZalnetiaSettings.s3Md5TagKey), ZalnetiaSettings.utf8Charset);
            // A quoted tag is a stored multipart ETag; anything else is decoded as Base64, and
            // java.util.Base64 throws IllegalArgumentException on malformed input.
            return tag.startsWith("\"") ? tag : S3ObjectUtils.formatEtag(java.util.Base64.getDecoder().decode(tag));
        }
        return "NA";
    }

    /**
     * Resolves the bucket node from listedBucket and auth's name, then lists under the node path
     * plus "/" plus the maxKeys string, refusing suspended paths. The walk starts at the bucket
     * node itself, marked as not a file. The result carries objects, common prefixes and the
     * truncated flag.
     */
    public ListingResult openListing(String listedBucket,
                                     AuthOptions auth,
                                     String maxKeys,
                                     String delimiter,
                                     int prefix,
                                     String startAfter, boolean exceptionSafe) throws RequestException {
        FileNode nodeInfo = getObjectNode(listedBucket, auth.getName());
        String path = nodeInfo.getPath() + "/" + maxKeys;
        if (isBucketSuspended(path)) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
        // The int given to ListingContext is one more than the caller's, so 1000 becomes 1001.
        ++prefix;
        ListingContext listingStatus = new ListingContext(prefix, startAfter,
                path, delimiter, nodeInfo.getPath(), getCore(), exceptionSafe);
        walkParents(new BucketObject(nodeInfo.getPath(), nodeInfo.getName(), false),
                listingStatus);
        ObjectListing listingOptions = new ObjectListing(listingStatus.getObjects(),
                listingStatus.getCommonPrefixes());
        return new ListingResult(listingOptions, listingStatus.isTruncated());
    }

    /**
     * Same flow as the overload above, adding keyMarker and versioningState; the result also
     * carries versions, the limit-reached flag and the next marker.
     */
    public ListingResult openListing(String listedBucket,
                                     AuthOptions auth,
                                     String maxKeys,
                                     String delimiter,
                                     int prefix,
                                     String startAfter,
                                     String keyMarker, BucketVersioningState versioningState, boolean exceptionSafe) throws RequestException {
        FileNode nodeInfo = getObjectNode(listedBucket, auth.getName());
        String path = nodeInfo.getPath() + "/" + maxKeys;
        if (isBucketSuspended(path)) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
        ++prefix;
        ListingContext listingStatus = new ListingContext(prefix, startAfter,
                keyMarker, path, delimiter, nodeInfo.getPath(), versioningState,
                getCore(), exceptionSafe);
        walkParents(new BucketObject(nodeInfo.getPath(), nodeInfo.getName(), false),
                listingStatus);
        ObjectListing listingOptions = new ObjectListing(listingStatus.getObjects(),
                listingStatus.getCommonPrefixes(), listingStatus.getVersions());
        return new ListingResult(listingOptions, listingStatus.isTruncated(),
                listingStatus.isLimitReached(), listingStatus.getNextMarker());
    }

    /**
     * Lists pending multipart uploads for one bucket node. A non-empty maxKeys string is a
     * case-insensitive prefix on each upload's getBucket() path. A non-empty keyMarker keeps only
     * paths that compare greater than it, ignoring case. Matches go into a TreeMap keyed by that
     * path, so they come out sorted and a later upload with an equal path replaces an earlier one.
     * maxUploads caps uploads and common prefixes together.
     */
    public MultipartPage listMultipartUploads(String bucketNode, String bucketName,
                                            String maxKeys,
                                            String delimiter,
                                            String keyMarker,
                                            int maxUploads)
            throws RequestException {
        FileNode nodeInfo = getObjectNode(bucketNode, bucketName);
        boolean filterMaxKeys = !maxKeys.isEmpty();
        boolean filterKeyMarker = !keyMarker.isEmpty();
        String path = nodeInfo.getPath() + "/" + maxKeys;
        String keyMarkerPath = nodeInfo.getPath() + "/" + keyMarker;
        AtomicBoolean truncated = new AtomicBoolean(false);
        String nextKeyMarker = null;
        String nextUploadIdMarker = null;
        List<String> commonPrefixes = new ArrayList<>();
        List<S3Settings> matchingUploads = new ArrayList<>();
        if (isBucketSuspended(path)) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
        NavigableMap<String, S3Settings> uploadsMap = new TreeMap<>();
        // try-with-resources closes the upload stream even when the block exits with an exception.
        try (Stream<S3Settings> uploadStream = getDataStore().listUploads()) {
            uploadStream.forEach(upload -> {
                String pathName = upload.getBucket();
                boolean matches = true;
                if (filterMaxKeys) {
                    if (!CommonUtils.startsWithIgnoreCase(pathName, path)) {
                        matches = false;
                    }
                }
                if (filterKeyMarker && matches) {
                    if (pathName.compareToIgnoreCase(keyMarkerPath) <= 0) {
                        matches = false;
                    }
                }
                if (!matches) {
                    return;
                }
                uploadsMap.put(upload.getBucket(), upload);
            });
            AtomicInteger numUploads = new AtomicInteger(0);
            // Example with maxUploads 2, no delimiter and paths a, b, c: a and b are added and the
            // markers stop at b. At c the count is already 2, so truncated is set and the loop
            // breaks, returning a and b with next key marker b.
            for (S3Settings entry : uploadsMap.values()) {
                String nodePath = entry.getBucket();
                if (collectCommonPrefix(nodePath, path, delimiter, commonPrefixes,
                        numUploads, maxUploads, truncated)) {
                    if (numUploads.get() == maxUploads) {
                        truncated.set(true);
                    } else {
                        matchingUploads.add(entry);
                        numUploads.incrementAndGet();
                    }
                }
                if (truncated.get()) {
                    break;
                }
                // Markers advance for every entry processed, including ones folded into an
                // existing common prefix.
                nextKeyMarker = nodePath;
                nextUploadIdMarker = entry.getName();
            }
            // A page that was not truncated reports no next markers.
            if (!truncated.get()) {
                nextKeyMarker = nextUploadIdMarker = null;
            }
            MultipartPage listingPage = new MultipartPage(matchingUploads, commonPrefixes,
                    truncated.get(), nextKeyMarker,
                    nextUploadIdMarker);
            return listingPage;
        }
    }

    /**
     * Returns true when nodePath should be listed as an upload: either there is no delimiter, or
     * none occurs after the first path.length() characters. Otherwise the entry is folded into a
     * common prefix and false is returned. The prefix is added only if it is new and capacity
     * remains; a new prefix with no room left sets truncated. For path "/b/", nodePath
     * "/b/photos/cat/x" and delimiter "/", the remainder "photos/cat/x" has the delimiter at 6,
     * giving "photos/". nodePath must be at least as long as path, or substring throws.
     */
    private boolean collectCommonPrefix(String nodePath, String path,
                                        String delimiter,
                                        List<String> commonPrefixes,
                                        AtomicInteger numMatchingObjs,
                                        int maxKeys, AtomicBoolean truncated) {
        if (delimiter.isEmpty()) {
            return true;
        }
        int nodePrefixLen = path.length();
        int offset = nodePath.substring(nodePrefixLen).indexOf(delimiter);
        if (offset == -1) {
            return true;
        }
        String commonPrefix = nodePath.substring(nodePrefixLen,
                nodePrefixLen + offset) + delimiter;
        if (!commonPrefixes.contains(commonPrefix)) {
            if (numMatchingObjs.get() == maxKeys) {
                truncated.set(true);
            } else {
                commonPrefixes.add(commonPrefix);
                numMatchingObjs.incrementAndGet();
            }
        }
        return false;
    }

    /**
     * Delegates to the upload manager and returns its string for the new upload.
     */
    public String createUpload(String prettyName, long size,
                               ObjectLockConfiguration lockConf) {
        return getDataStore().createUpload(prettyName, size, lockConf);
    }

    public void uploadPart(String uploadNodeID, int part, long offset,
                           byte[] data, long uploadSize,
                           SequenceTracker context) {
        getDataStore().uploadPart(uploadNodeID, part, offset, data, uploadSize, context);
    }

    public S3Settings getUpload(String nodeID) throws RequestException {
        return getDataStore().getUpload(nodeID);
    }

    public void completeUpload(MessageDigest md5, S3Settings s3Upload,
                               FileNode uploadNode,
                               CompleteMultipartUpload reqBody)
            throws RequestException {
        getDataStore().completeUpload(md5, s3Upload, uploadNode, reqBody);
    }

    /**
     * Shorthand for a non-multipart finish with no deleted version and empty block maps.
     */
    public void finishUpload(String nodeID, FileNode node, boolean successful) {
        finishUpload(nodeID, false, node, successful, null, Map.of(), Map.of());
    }

    public void finishUpload(String keyName, boolean multipart, FileNode node, boolean onCompleteCall, FileVersion deleteInfo, Map<Integer, BlockMetadata> deletedBlocks, Map<Integer, BlockMetadata> oldBlocks) {
        getDataStore().finishUpload(keyName, multipart, node, onCompleteCall, deleteInfo, deletedBlocks, oldBlocks);
    }

    /**
     * Delegates to listPartsInRange, passing maxVers and keyMarkVers through unchanged.
     */
    public Stream<SealedKeyRecord> listVersions(String nodeID,
                                                int maxVers,
                                                int keyMarkVers) {
        return getDataStore().listPartsInRange(nodeID, maxVers, keyMarkVers);
    }

    /**
     * openListing takes its arguments by position. prefix fills its maxKeys string, the path
     * suffix, and maxKeys fills its int prefix. startAfter becomes the start marker and
     * withRestoreStatus the exceptionSafe flag.
     */
    public ListingPage listObjectsPage(String listedBucket, AuthOptions auth, String prefix, String delimiter,
                                       int maxKeys, String startAfter, boolean withRestoreStatus)
            throws RequestException {
        return new ListingPage(openListing(listedBucket, auth, prefix, delimiter, maxKeys, startAfter,
                withRestoreStatus));
    }

    /**
     * Same positional mapping as listObjectsPage, with keyMarker as the start marker and
     * versionIdMarker as openListing's keyMarker.
     */
    public ListingPage listVersionsPage(String listedBucket, AuthOptions auth, String prefix, String delimiter,
                                        int maxKeys, String keyMarker, String versionIdMarker,
                                        BucketVersioningState versioningState, boolean withRestoreStatus)
            throws RequestException {
        return new ListingPage(openListing(listedBucket, auth, prefix, delimiter, maxKeys, keyMarker,
                versionIdMarker, versioningState, withRestoreStatus));
    }

    /**
     * ("n", "b", "k") gives "/n/b/k"; a null bucketNode gives "/b/k".
     */
    public String buildPath(String bucketNode, String bucketName,
                            String objectNode) {
        return bucketNode != null ? "/" + bucketNode + "/" + bucketName + "/"
                + objectNode : "/" + bucketName + "/" + objectNode;
    }

    /**
     * Builds a two-segment path, unlike the three-segment one in resolveNode, and resolves it
     * through getEntry.
     */
    public FileNode getObjectNode(String bucketNode, String objectNode)
            throws RequestException {
        String path = bucketNode != null ? "/" + bucketNode + "/" + objectNode
                : "/" + objectNode;
        return s3Adapter.getEntry(path);
    }

    /**
     * Resolves with getEntry and rejects anything that is not a file, naming the path in the
     * message.
     */
    public FileNode getFileNode(String objectPath) throws RequestException {
        FileNode file = getNode(objectPath);
        if (!file.isFile()) {
            throw new RequestException("'" + objectPath + "' is not a file");
        }
        return file;
    }

    /**
     * Resolves the three-part path through getMetadata and rejects non-files, naming only
     * objectNode in the message.
     */
    public FileNode getFileNodeChecked(String bucketNode, String bucketName,
                                       String objectNode)
            throws RequestException {
        final FileNode inode = resolveNode(bucketNode, bucketName, objectNode);
        if (!inode.isFile()) {
            throw new RequestException("'" + objectNode + "' is not a file");
        }
        return inode;
    }

    public FileNode resolveNode(String bucketNode, String bucketName,
                                String objectNode)
            throws RequestException {
        String objectPath = buildPath(bucketNode, bucketName, objectNode);
        return getNodeByPath(objectPath);
    }

    public FileNode getNode(String objectPath) throws RequestException {
        return s3Adapter.getEntry(objectPath);
    }

    public FileNode getNodeByPath(String objectPath) throws RequestException {
        return s3Adapter.getMetadata(objectPath);
    }
}
