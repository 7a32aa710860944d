/*
 * Implements an Azure Blob Storage backend for the object-storage client abstraction. Each
 * operation casts the request's options to basic-credential settings, gets or builds a
 * BlobServiceClient cached per storage account, and then works on one container. Clients sign in
 * with a client-secret credential, and when a proxy is active, token and blob traffic both go
 * through one proxied HTTP client. Archived blobs are read through a hot copy under the restored/
 * prefix: objectExists starts that server-side copy, getMetadata reports its progress and expiry
 * and restarts a failed copy, and downloadBytes reads the copy when the original is in the archive
 * tier. Storage errors are mapped to the project's exception types by error code first and HTTP
 * status second.
 */
package io.zalnetia;

import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.util.Context;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.CopyStatusType;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.options.BlobParallelUploadOptions;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.credentials.AzureCredentials;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.ProxySettings;
import io.zalnetia.objectStorage.proxy.DeferredRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

import reactor.core.publisher.Flux;

/**
 * Keeps one BlobServiceClient per storage account name in clientCache, so requests naming the same
 * account reuse a client; the superclass helpers getOrCreateMapClient and closeAll operate on that
 * map.
 */
public class AzureCloudDriver extends AbstractCloudClient {
  /**
   * Returned unchanged by getProviderName.
   */
  public static final String DRIVER_NAME = DriverId.AZURE.asString();
  /**
   * Restored copies sit in the same container under this prefix plus the object name, so object
   * "a/b.bin" is read from "restored/a/b.bin".
   */
  public static final String RESTORED_PREFIX = "restored/";

  /**
   * Keyed by the value from getAccountName. A concurrent map lets callers on different threads
   * look up and insert clients at the same time.
   */
  private final ConcurrentMap<String, BlobServiceClient> clientCache =
      new ConcurrentHashMap<>();
  /**
   * Asked for the current proxy each time getProxyConfig runs, that is, when a client is built or
   * the server time is fetched.
   */
  private final CloudProxyManager proxyManager;

  public AzureCloudDriver(final CloudProxyManager proxyManager) {
    // Fails at construction with a NullPointerException rather than later, at the first client
    // build.
    this.proxyManager = Objects.requireNonNull(proxyManager);
  }

  /**
   * Builds a client from the request's Azure credentials and the given proxy settings. Throws a
   * configuration error when the account name is missing. A non-Azure credentials object fails the
   * cast with a ClassCastException.
   */
  private static BlobServiceClient createBlobServiceClient(
      final BasicCredentialsStorageConfig options,
      final ProxySettings proxyConfig)
      throws StorageCloudException {
    final AzureCredentials credentials = (AzureCredentials) options.getCredentials();
    // Checked even when an explicit endpoint is set, because the account name is also the cache
    // key.
    if (credentials.getStorageAccountName() == null) {
      throw new StorageCloudException(
          StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR,
          "AzureStorageException::Location is null. Couldn't create storage client.");
    }
    final String clientId = options.getBasicCredentials().getClientId();
    final String tenantId = options.getBasicCredentials().getTenantId();
    // When no authority host is configured, the public Microsoft login host is used and instance
    // discovery stays on.
    final ClientSecretCredentialBuilder clientSecretCredentialBuilder =
        new ClientSecretCredentialBuilder().clientId(clientId)
            .tenantId(tenantId)
            .clientSecret(options.getBasicCredentials().getSecretKey())
            .authorityHost(credentials.getAuthorityHost() != null ? credentials.getAuthorityHost() : "https://login.microsoftonline.com/");
    // Instance discovery asks Microsoft's public host about the authority, which knows only its own.
    if (credentials.getAuthorityHost() != null)
      clientSecretCredentialBuilder.disableInstanceDiscovery();
    final String endpoint = credentials.getEndpoint() != null ? credentials.getEndpoint() : String.format(
        Locale.ROOT,
        "https://%s.blob.core.windows.net",
        credentials.getStorageAccountName());
    final BlobServiceClientBuilder blobServiceClientBuilder =
        new BlobServiceClientBuilder().endpoint(endpoint);
    // Without an enabled proxy, both builders keep their default HTTP clients.
    if (proxyConfig.isEnabled()) {
      final ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, proxyConfig.getAddress());
      if (proxyConfig.hasCredentials()) {
        proxyOptions.setCredentials(proxyConfig.getUsername(), proxyConfig.getPassword());
      }
      // One HTTP client serves both the token requests and the blob requests, so both pass through
      // the same proxy and credentials.
      final HttpClient httpClient = HttpClient.createDefault(
          new HttpClientOptions().setProxyOptions(proxyOptions));
      clientSecretCredentialBuilder.httpClient(httpClient);
      blobServiceClientBuilder.httpClient(httpClient);
    }

    // The credential is built only now, after the proxy HTTP client may have been attached to its
    // builder.
    blobServiceClientBuilder.credential(clientSecretCredentialBuilder.build());
    return blobServiceClientBuilder.buildClient();
  }

  /**
   * Returns the cached client for the options' account, or builds one. The proxy supplier is
   * passed to the builder callback, and the no-op closer means cache handling does no closing of
   * its own on these clients.
   */
  public BlobServiceClient getBlobServiceClient(final BasicCredentialsStorageConfig options)
      throws StorageCloudException {
    return getOrCreateMapClient(
        clientCache,
        getAccountName(options),
        () -> getProxyConfig(options),
        (proxyConfig) -> createBlobServiceClient(options, proxyConfig),
        ClientCloser.noOpCloser());
  }

  /**
   * Only the account name forms the cache key, so two option sets with the same account but
   * different secrets or endpoints map to the same cache entry.
   */
  private static String getAccountName(final BasicCredentialsStorageConfig options) {
    final AzureCredentials credentials = (AzureCredentials) options.getCredentials();
    return credentials.getStorageAccountName();
  }

  /**
   * Reads the manager's proxy at call time, so a client built after a proxy change uses the new
   * settings.
   */
  private DeferredRunner getProxyConfig(
      final BasicCredentialsStorageConfig options) {
    return proxyManager.currentProxy();
  }

  /**
   * Prepares an upload without starting it. The caller runs the returned UploadOperation to send
   * the bytes and may cancel it. The whole payload is already in memory as request.getData().
   */
  @Override
  public UploadOperation openUploadStream(CloudClientBuilder request)
      throws StorageCloudException, StorageFaultException, StorageException2 {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();

    // getContainer names the container and getObjectName the blob. All three values are required
    // before any client is built.
    if (request.getContainer() == null ||
        request.getObjectName() == null ||
        request.getData() == null)
      throw new RuntimeException("Malformed request");

    // Built here, before the operation is returned, so configuration and credential errors surface
    // when the stream is opened, not when it runs.
    final BlobServiceClient serviceClient = getBlobServiceClient(options);
    final BlobContainerClient containerClient =
        serviceClient.getBlobContainerClient(request.getContainer());
    final BlobClient blobClient = containerClient.getBlobClient(request.getObjectName());

    // The tier comes from the configured storage class name. A cache-enabled request always writes
    // HOT, whatever that class says.
    AccessTier tier = AccessTier.fromString(options.getCredentials().getStorageClass());
    if (request.isCacheEnabled())
      tier = AccessTier.HOT;

    // Shared between the throttled Flux and doCancel. The Flux checks it before each chunk.
    final AtomicBoolean isCancelled = new AtomicBoolean(false);

    CancellableInputStream sis = null;
    Flux<ByteBuffer> flux;
    BlobParallelUploadOptions uploadOptions;

    // With throttled streams, the data is fed as 512 KiB buffers on demand, and each buffer is
    // reported to the throttle as it is handed out.
    if (request.getThrottledStreams() != null) {
      int chunkSize = 512 * 1024;
      // The count is rounded up: 1,300,000 bytes give ceil(1,300,000 / 524,288) = 3 chunks. Empty
      // data gives 0 chunks.
      final int chunkCount = Math.ceilDiv(request.getData().length, chunkSize);

      flux = Flux.create(fluxSink -> {
        // Lives outside onRequest, so numbering carries on across separate demand signals instead
        // of restarting at chunk 0.
        final AtomicInteger currentChunk = new AtomicInteger(0);

        // Emits at most numChunks buffers per demand signal. This lets the uploader's backpressure
        // pace how fast chunks are reported to the throttle.
        fluxSink.onRequest(numChunks -> {
          int processedChunks = 0;
          while (processedChunks < numChunks) {
            // After cancellation, the next demanded chunk ends the Flux with an IOException. doRun
            // then rethrows it as OTHER_EXCEPTION.
            if (isCancelled.get()) {
              fluxSink.error(new IOException("Upload cancelled"));
              return;
            }

            int chunkIndex = currentChunk.getAndIncrement();
            // For every chunk but the last, the Math.min equals chunkSize. In the 3-chunk example,
            // chunks 0 and 1 start at offsets 0 and 524,288 with 524,288 bytes each.
            if (chunkIndex < chunkCount - 1) {
              int offset = chunkIndex * chunkSize;
              int length = Math.min(chunkSize, request.getData().length - offset);
              // The throttle counts bytes when a buffer is emitted, before the SDK has actually
              // sent it.
              request.getThrottledStreams().reportUploaded(length);
              // wrap shares the request's array without copying, so that array must not change
              // while the upload runs.
              ByteBuffer byteBuffer = ByteBuffer.wrap(request.getData(), offset, length);
              fluxSink.next(byteBuffer);
              processedChunks++;
            } else if (chunkIndex == chunkCount - 1) {
              // last chunk
              int offset = chunkIndex * chunkSize;
              // In the 3-chunk example, the last chunk starts at 1,048,576 and holds 1,300,000 −
              // 1,048,576 = 251,424 bytes.
              int length = request.getData().length - offset;
              request.getThrottledStreams().reportUploaded(length);
              ByteBuffer byteBuffer = ByteBuffer.wrap(request.getData(), offset, length);
              fluxSink.next(byteBuffer);
              // Completes right after the final buffer, and the break stops the loop from drawing
              // further indexes.
              fluxSink.complete();
              break;
            } else {
              // Reached for empty data, where the first index 0 is past chunkCount − 1 = −1, and
              // on any demand after the last chunk has gone out.
              fluxSink.complete();
              break;
            }
          }
        });
      });

      // Block size and single-upload threshold match the chunk size, so a payload over 512 KiB is
      // sent as staged blocks, with up to one concurrent transfer per available processor.
      uploadOptions = new BlobParallelUploadOptions(flux)
          .setTier(tier)
          .setParallelTransferOptions(new ParallelTransferOptions()
              .setMaxConcurrency(Runtime.getRuntime().availableProcessors())
              .setMaxSingleUploadSizeLong(512 * 1024L)
              .setBlockSizeLong(512 * 1024L));
    } else {
      // Without throttling, the bytes go through a cancellable stream, and doCancel stops that
      // stream directly.
      sis = new CancellableInputStream(new ByteArrayInputStream(request.getData()));
      uploadOptions = new BlobParallelUploadOptions(sis).setTier(tier);
    }

    // Copies the choices into finals so the anonymous UploadOperation can capture them.
    final CancellableInputStream stream = sis;
    final BlobParallelUploadOptions finalUploadOptions = uploadOptions;

    return new UploadOperation() {
      @Override
      protected void doRun() throws StorageCloudException, StorageFaultException, StorageException2 {
        try {
          // Blocks until the whole upload finishes and passes no timeout.
          blobClient.uploadWithResponse(finalUploadOptions, null, Context.NONE);
        } catch (final BlobStorageException ex) {
          // Access denial and an unknown host anywhere in the cause chain are checked before
          // general classification. Exceptions thrown from this catch block are not caught by the
          // catch below.
          if (isAccessDenied(ex))
            throw new StorageException2("Access Denied!");
          else if (isUnknownHostCause(ex))
            throw new StorageFaultException();

          throw new StorageCloudException(
              classifyError(ex),
              "AzureStorageException::" + ex.getMessage());
        } catch (final Exception ex) {
          // Covers other failures, such as the IOException raised after cancellation.
          throw new StorageCloudException(
              StorageCloudExceptionType.OTHER_EXCEPTION,
              "AzureStorageException::" + ex.getMessage());
        }
      }

      @Override
      protected void doCancel() {
        // Sets the flag for the throttled path and cancels the stream for the plain path, so
        // either way of building the upload is interrupted.
        isCancelled.set(true);
        if (stream != null)
          stream.cancel();
      }
    };
  }

  /**
   * Returns the whole blob as a byte array, or null when the blob is not found. Archive-tier blobs
   * are read from their restored copy.
   */
  @Override
  public byte[] downloadBytes(CloudClientBuilder request)
      throws StorageCloudException, StorageFaultException, StorageException2,
      UnclassifiedStorageException {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();
    try {
      // Because this check sits inside the try, the RuntimeException is wrapped by the final catch
      // as an OTHER_EXCEPTION StorageCloudException.
      if (request.getContainer() == null ||
          request.getObjectName() == null)
        throw new RuntimeException("Malformed request");

      final BlobServiceClient serviceClient = getBlobServiceClient(options);
      final BlobContainerClient containerClient =
          serviceClient.getBlobContainerClient(request.getContainer());
      BlobClient blobClient = containerClient.getBlobClient(request.getObjectName());

      // Fetching properties also fails for a missing blob, and a BLOB_NOT_FOUND error from this
      // call reaches the null return below.
      if (blobClient.getProperties().getAccessTier() == AccessTier.ARCHIVE) {
        // Archived blobs are read from their restored copy
        blobClient = containerClient.getBlobClient(RESTORED_PREFIX + request.getObjectName());
        // If the archived blob has no restored copy yet, this throws UnclassifiedStorageException;
        // getMetadata and objectExists are the calls that report on and start that copy.
        if (!blobClient.exists())
          throw new UnclassifiedStorageException();
      }

      // The size is read from whichever blob will actually be downloaded, the original or the
      // restored copy.
      final long blobSize = blobClient.getProperties().getBlobSize();
      if (request.getThrottledStreams() != null) {
        // The throttled sink is opened with the expected size and must collect the bytes itself,
        // since its toByteArray gives the result.
        var sink = request.getThrottledStreams().openDownloadStream(blobSize);
        blobClient.downloadStream(sink);

        return sink.toByteArray();
      }
      // The buffer is sized to the blob's reported length before the download starts.
      final ByteArrayOutputStream sink = new PresizedByteArrayOutputStream(blobSize);
      blobClient.downloadStream(sink);
      return sink.toByteArray();
    } catch (final BlobStorageException ex) {
      // A missing blob is a normal null result, not an error.
      if (isBlobNotFound(ex))
        return null;
      else if (isAccessDenied(ex))
        throw new StorageException2("Access Denied!");

      throw new StorageCloudException(
          classifyError(ex),
          "AzureStorageException::" + ex.getMessage());
    } catch (final UnclassifiedStorageException ex) {
      // Rethrown as-is so the generic catch below does not wrap it into a StorageCloudException.
      throw ex;
    } catch (final Exception ex) {
      throw new StorageCloudException(
          StorageCloudExceptionType.OTHER_EXCEPTION,
          "AzureStorageException::" + ex.getMessage());
    }
  }

  @Override
  public void setStorageClass(CloudClientBuilder request, String futureStorageClass)
      throws StorageCloudException {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();
    if (request.getContainer() == null ||
        request.getObjectName() == null)
      throw new RuntimeException("Malformed request");

    throw new NotImplementedException();
  }

  /**
   * Deletes one blob. A blob that is already missing counts as success, so repeated deletes do not
   * fail.
   */
  @Override
  public void deleteObject(CloudClientBuilder request) throws StorageCloudException, StorageFaultException, StorageException2 {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();

    if (request.getContainer() == null || request.getObjectName() == null)
      throw new RuntimeException("Malformed request");

    try {
      final BlobServiceClient serviceClient = getBlobServiceClient(options);

      final BlobContainerClient containerClient =
          serviceClient.getBlobContainerClient(request.getContainer());
      BlobClient blobClient = containerClient.getBlobClient(request.getObjectName());
      blobClient.delete();
    } catch (final BlobStorageException ex) {
      if (isBlobNotFound(ex))
        return;
      else if (isAccessDenied(ex))
        throw new StorageException2("Access Denied!");

      throw new StorageCloudException(
          classifyError(ex),
          "AzureStorageException::" + ex.getMessage());
    } catch (final Exception ex) {
      throw new StorageCloudException(
          StorageCloudExceptionType.OTHER_EXCEPTION,
          "AzureStorageException::" + ex.getMessage());
    }
  }

  /**
   * Deletes every blob named in getObjectNames from the container in parallel. Blobs that are
   * already missing are skipped, and every other failure is collected instead of stopping the
   * remaining deletes.
   */
  @Override
  public void restoreObject(CloudClientBuilder request) throws StorageCloudException, StorageFaultException, StorageException2 {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();

    if (request.getContainer() == null || request.getObjectNames() == null)
      throw new RuntimeException("Malformed request");

    final BlobServiceClient serviceClient = getBlobServiceClient(options);
    final BlobContainerClient containerClient =
        serviceClient.getBlobContainerClient(request.getContainer());
    // Each name maps to null on success or on a missing blob, or to the exception it should raise.
    // The nulls are then filtered out.
    Exception[] exceptions = Arrays.stream(request.getObjectNames()) // each blob/object
        .parallel().map((final String blobName) -> {
          try {
            final BlobClient blobClient = containerClient.getBlobClient(blobName);
            blobClient.delete();
          } catch (final Exception ex) {
            if (ex instanceof BlobStorageException) {
              if (isAccessDenied((BlobStorageException) ex)) {
                return new StorageException2("Access Denied!");
              } else if (isBlobNotFound((BlobStorageException) ex)) {
                return null;
              } else {
                return new StorageCloudException(
                    classifyError(ex),
                    "AzureStorageException::" + ex.getMessage());
              }
            } else {
              return new StorageCloudException(
                  StorageCloudExceptionType.OTHER_EXCEPTION,
                  "AzureStorageException::" + ex.getMessage());
            }
          }
          return null;
        }).filter(Objects::nonNull)
        .toArray(Exception[]::new); // collect them to preserve exceptions

    // Only the first collected failure is thrown. toArray keeps the input order, so this is the
    // failure of the earliest failing name in the array, not the one that happened first in time.
    if (exceptions.length > 0) {
      final Exception ex = exceptions[0];
      if (ex instanceof StorageException2)
        throw (StorageException2) ex;
      else if (ex instanceof StorageCloudException)
        throw (StorageCloudException) ex;
    }
  }

  /**
   * Walks the blobs under the prefix page by page and passes each one to the predicate. It returns
   * false as soon as the predicate returns false, and true after all pages. Nothing is deleted
   * here unless the predicate does it.
   */
  @Override
  public boolean deleteMatching(
      final CloudClientBuilder request,
      final ObjectPredicate predicate)
      throws StorageCloudException, StorageFaultException, StorageException2 {
    if (request.getContainer() == null)
      throw new RuntimeException("Malformed request");

    final BasicCredentialsStorageConfig storageOptions =
        (BasicCredentialsStorageConfig) request.getOptions();
    // A null prefix becomes empty, which lists the whole container.
    final String prefix = request.getPrefix() != null ? request.getPrefix() : "";

    try {
      final BlobServiceClient serviceClient = getBlobServiceClient(storageOptions);

      final BlobContainerClient containerClient =
          serviceClient.getBlobContainerClient(request.getContainer());
      final ListBlobsOptions options = new ListBlobsOptions();
      // Pages hold up to 1000 blobs, and each continuation token handed to the predicate refers to
      // such a page.
      options.setPrefix(prefix).setMaxResultsPerPage(1000);

      final Duration timeout = null;
      // getMarker is passed as the starting continuation token, so listing can resume where an
      // earlier run stopped.
      final PagedIterable<BlobItem> paged =
          containerClient.listBlobs(options,
              request.getMarker(),
              timeout);
      for (final PagedResponse<BlobItem> pagedResoponse : paged.iterableByPage()) {
        // Each page response is closed after its items are processed, including on the early
        // return.
        try (pagedResoponse) {
          for (final BlobItem item : pagedResoponse.getValue()) {
            // The predicate receives the name, the content length and the current page's
            // continuation token, which a caller can store and later pass back as the marker.
            if (!predicate.apply(item.getName(), item.getProperties().getContentLength(),
                pagedResoponse.getContinuationToken()))
              return false; // Interrupted
          }
        }
      }

      return true;
    } catch (final BlobStorageException ex) {
      if (isAccessDenied(ex))
        throw new StorageException2("Access Denied!");

      throw new StorageCloudException(
          classifyError(ex),
          "AzureStorageException::" + ex.getMessage());
    } catch (final Exception ex) {
      throw new StorageCloudException(
          StorageCloudExceptionType.OTHER_EXCEPTION,
          "AzureStorageException::" + ex.getMessage());
    }
  }

  @Override
  public void releaseResources() {
    // Hands the client cache to the superclass with the same no-op closer used when the clients
    // were created.
    super.closeAll(clientCache, ClientCloser.noOpCloser());
  }

  @Override
  public String getProviderName() {
    return DRIVER_NAME;
  }

  /**
   * Returns the names of all containers in the account, from every listing page. The request's
   * container and object fields are not read.
   */
  @Override
  public List<String> listObjectNames(CloudClientBuilder request) throws StorageCloudException {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();
    final BlobServiceClient serviceClient = getBlobServiceClient(options);
    return serviceClient.listBlobContainers().stream().map(BlobContainerItem::getName)
        .collect(Collectors.toList());
  }

  /**
   * Returns true if a restored copy already exists. Otherwise it starts an asynchronous
   * server-side copy of the blob to its restored name in the HOT tier and returns false. Only
   * options, container, object name and restoreDays are read.
   */
  @Override
  public boolean objectExists(CloudClientBuilder request) throws StorageCloudException, StorageFaultException, StorageException2 {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();

    // A restoreDays of 0 is rejected. getMetadata uses this same value as the number of days a
    // restored copy stays valid.
    if (request.getContainer() == null || request.getObjectName() == null || request.getRestoreDays() == 0)
      throw new RuntimeException("Malformed request");

    try {
      final BlobServiceClient serviceClient = getBlobServiceClient(options);

      final BlobContainerClient containerClient =
          serviceClient.getBlobContainerClient(request.getContainer());
      BlobClient srcClient = containerClient.getBlobClient(request.getObjectName());
      BlobClient dstClient = containerClient.getBlobClient(RESTORED_PREFIX + request.getObjectName());
      // An existing restored copy counts as present, even if its copy is still pending or has
      // failed. getMetadata tells those states apart.
      if (dstClient.exists())
        return true;

      // The copy is only started, not awaited, so false means "copy requested". Progress is
      // followed through getMetadata.
      dstClient.beginCopy(srcClient.getBlobUrl(), null, AccessTier.HOT, null, null, null, null);
      return false;
    } catch (final BlobStorageException ex) {
      if (isAccessDenied(ex))
        throw new StorageException2("Access Denied!");

      throw new StorageCloudException(
          classifyError(ex),
          "AzureStorageException::" + ex.getMessage());
    } catch (final Exception ex) {
      throw new StorageCloudException(
          StorageCloudExceptionType.OTHER_EXCEPTION,
          "AzureStorageException::" + ex.getMessage());
    }
  }

  /**
   * Reports the restore state of an archived blob by checking the source and its restored copy. It
   * also restarts a copy that ended as aborted or failed.
   */
  @Override
  public RehydrationStatus getMetadata(CloudClientBuilder request)
      throws StorageCloudException, StorageFaultException, StorageException2 {
    final BasicCredentialsStorageConfig options =
        (BasicCredentialsStorageConfig) request.getOptions();

    if (request.getContainer() == null || request.getObjectName() == null)
      throw new RuntimeException("Malformed request");

    try {
      final BlobServiceClient serviceClient = getBlobServiceClient(options);

      final BlobContainerClient containerClient =
          serviceClient.getBlobContainerClient(request.getContainer());

      BlobClient clientSrc = containerClient.getBlobClient(request.getObjectName());
      // A missing source is reported as NOT_EXIST before the restored copy is looked at.
      if (!clientSrc.exists())
        return new RehydrationStatus(RehydrationState.NOT_EXIST, null);

      BlobClient clientDst = containerClient.getBlobClient(RESTORED_PREFIX + request.getObjectName());
      // UNDONE means no restored copy exists yet; objectExists starts one.
      if (!clientDst.exists())
        return new RehydrationStatus(RehydrationState.UNDONE, null);

      BlobProperties props = clientDst.getProperties();

      // States are checked in order: a successful copy in the HOT tier is COMPLETED, then a
      // pending copy or an archive-tier copy is IN_PROGRESS, then aborted or failed copies are
      // restarted.
      CopyStatusType copyStatus = props.getCopyStatus();
      // Expiry is the copy completion time plus getRestoreDays days. For example, a copy finished
      // at 10:00 on day 1 with a count of 7 expires at 10:00 on day 8.
      if (copyStatus == CopyStatusType.SUCCESS && props.getAccessTier() == AccessTier.HOT) {
        Instant expiry = props.getCopyCompletionTime()
            .toInstant()
            .plus(request.getRestoreDays(), ChronoUnit.DAYS);
        // Writes the expiry to standard output on every completed check.
        System.out.println("AZURE driver - expires @ " + expiry + ".");

        return new RehydrationStatus(RehydrationState.COMPLETED, expiry);
      }
      if (copyStatus == CopyStatusType.PENDING || props.getAccessTier() == AccessTier.ARCHIVE) {
        // In progress.
        return new RehydrationStatus(RehydrationState.IN_PROGRESS, null);
      }
      // Any other combination, such as a successful copy in a tier other than HOT or ARCHIVE,
      // returns null rather than a status object.
      if (copyStatus != CopyStatusType.ABORTED && copyStatus != CopyStatusType.FAILED)
        return null;

      // Failed: request the archive -> hot copy again.
      clientDst.delete();
      // Starts the copy again through objectExists. A restoreDays of 0 makes that call throw, and
      // the catch below wraps it as OTHER_EXCEPTION after the copy has already been deleted.
      objectExists(request);
      return new RehydrationStatus(RehydrationState.IN_PROGRESS, null);
    } catch (final BlobStorageException ex) {
      if (isAccessDenied(ex))
        throw new StorageException2("Access Denied!");

      throw new StorageCloudException(
          classifyError(ex),
          "AzureStorageException::" + ex.getMessage());
    } catch (final Exception ex) {
      throw new StorageCloudException(
          StorageCloudExceptionType.OTHER_EXCEPTION,
          "AzureStorageException::" + ex.getMessage());
    }
  }

  // This method returns information about all the objects with given prefix
  @Override
  public ObjectDetails getObjectInfo(CloudClientBuilder request) throws StorageCloudException, StorageFaultException, StorageException2 {
    // Lists every blob under the required prefix with its last-modified time in epoch
    // milliseconds, paired with the server's current time from fetchServerTimeMillis.
    final BasicCredentialsStorageConfig options = (BasicCredentialsStorageConfig) request.getOptions();
    final AzureCredentials credentials = (AzureCredentials) options.getCredentials();

    final List<ObjectEntry> entries = new ArrayList<>();

    if (request.getContainer() == null || request.getPrefix() == null)
      throw new RuntimeException("Malformed request");

    try {
      final BlobServiceClient serviceClient = getBlobServiceClient(options);
      final BlobContainerClient containerClient =
          serviceClient.getBlobContainerClient(request.getContainer());

      ListBlobsOptions opts = new ListBlobsOptions();
      opts.setPrefix(request.getPrefix());

      final Duration timeout = null;
      final PagedIterable<BlobItem> paged =
          containerClient.listBlobs(opts, timeout);
      // Streaming the paged result reads every page before any entry is built, so all matching
      // blobs are held in memory at once.
      List<BlobItem> blobs = paged.stream()
          .collect(Collectors.toList());

      for (int i = 0; i < blobs.size(); ++i) {
        // An ObjectEntry keeps only the blob name and last-modified time; size and tier are
        // dropped.
        long lastModified = blobs.get(i).getProperties().getLastModified().toInstant().toEpochMilli();
        ObjectEntry entry = new ObjectEntry(blobs.get(i).getName(), lastModified);
        entries.add(entry);
      }
    } catch (final BlobStorageException ex) {
      if (isAccessDenied(ex))
        throw new StorageException2("Access Denied!");

      throw new StorageCloudException(
          classifyError(ex),
          "AzureStorageException::" + ex.getMessage());
    } catch (final Exception ex) {
      throw new StorageCloudException(
          StorageCloudExceptionType.OTHER_EXCEPTION,
          "AzureStorageException::" + ex.getMessage());
    }
    // Runs outside the try, so errors from the time lookup are not mapped like the listing errors.
    // The endpoint is derived the same way as in createBlobServiceClient.
    long time = fetchServerTimeMillis(credentials.getEndpoint() != null ? credentials.getEndpoint() : String.format(
        Locale.ROOT,
        "https://%s.blob.core.windows.net",
        credentials.getStorageAccountName()),
        () -> getProxyConfig(options));

    return new ObjectDetails(time, entries.toArray(new ObjectEntry[entries.size()]));
  }

  /**
   * Only AUTHORIZATION_PERMISSION_MISMATCH counts as access denied. Other permission or
   * authentication codes go through classifyError.
   */
  private boolean isAccessDenied(final BlobStorageException ex) {
    return ex.getErrorCode() == BlobErrorCode.AUTHORIZATION_PERMISSION_MISMATCH;
  }

  /**
   * Used where a missing blob is an expected result: a null download, a no-op delete, or a skipped
   * name in the parallel delete.
   */
  private boolean isBlobNotFound(final BlobStorageException ex) {
    return ex.getErrorCode() == BlobErrorCode.BLOB_NOT_FOUND;
  }

  /**
   * Follows the cause chain for at most 20 links and stops at a self-referencing cause. For
   * example, a storage error wrapping an I/O error that wraps an UnknownHostException returns true
   * on the third link.
   */
  private static boolean isUnknownHostCause(final Throwable ex) {
    Throwable current = ex;
    int depth = 0;

    while (depth++ < 20 && current != null) {
      if (current instanceof UnknownHostException) {
        return true;
      }
      Throwable next = current.getCause();
      if (next == current)
        break;
      current = next;
    }
    return false;
  }

  /**
   * The error code is checked before the HTTP status, so a 503 with SERVER_BUSY gives THROTTLING,
   * while a 503 with another code gives CLOUD_SERVICE_EXCEPTION.
   */
  private static StorageCloudExceptionType classifyError(final Throwable ex) {
    if (ex instanceof BlobStorageException) {
      final BlobStorageException bEx = (BlobStorageException) ex;
      final BlobErrorCode ec = bEx.getErrorCode();
      final int sc = bEx.getStatusCode();

      // The code may be null, for example when the response carries none; then only the status
      // decides.
      if (ec != null) {
        if (ec == BlobErrorCode.CONTAINER_NOT_FOUND)
          return StorageCloudExceptionType.NO_SUCH_BUCKET;
        if (ec == BlobErrorCode.BLOB_NOT_FOUND)
          return StorageCloudExceptionType.NO_SUCH_KEY;
        if (ec == BlobErrorCode.AUTHORIZATION_PERMISSION_MISMATCH
            || ec == BlobErrorCode.INSUFFICIENT_ACCOUNT_PERMISSIONS)
          return StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR;
        if (ec == BlobErrorCode.AUTHENTICATION_FAILED || ec == BlobErrorCode.INVALID_AUTHENTICATION_INFO)
          return StorageCloudExceptionType.INVALID_CREDENTIALS;
        if (ec == BlobErrorCode.SERVER_BUSY)
          return StorageCloudExceptionType.THROTTLING;
      }

      // Status fallbacks apply only when no code above matched: 429 is throttling, 5xx a service
      // error, other 4xx a configuration error. A 404 with CONTAINER_NOT_FOUND still becomes
      // NO_SUCH_BUCKET because the code is checked first.
      if (sc == 429)
        return StorageCloudExceptionType.THROTTLING;
      if (sc >= 500 && sc < 600)
        return StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION;
      if (sc >= 400 && sc < 500)
        return StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR;
    }
    return StorageCloudExceptionType.OTHER_EXCEPTION;
  }
}
