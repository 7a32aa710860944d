package io.zalnetia;

import io.zalnetia.common.util.structs.Lazy;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceConnectionException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;
import io.zalnetia.core.fileSyncTool.source.FailureHandler;
import io.zalnetia.core.fileSyncTool.source.ReadableSource;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;

import javax.net.ssl.TrustManagerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Session on one S3 bucket. The client is built on the first connect, through the proxy set for
 * the source and trusting the source's own certificate when it has one. Keys are taken relative
 * to the bucket root. A folder is a key prefix: it exists when an object lies under it.
 */
public final class S3Source extends SyncJobSource {

	private final String endpoint;
	private final String bucket;
	private final String accessKey;
	private final String secretKey;
	private final String region;
	private final boolean pathStyleEnabled;
	private final String certificate;
	private final SessionOption.SessionType sessionType;
	private S3Client client;

	public static S3Source create(String endpoint, String bucket, String accessKey, String secretKey, String region,
			boolean pathStyleEnabled, String certificateName, String certificate, SessionOption.SessionType sessionType) {
		return new S3Source(endpoint, bucket, accessKey, secretKey, region, pathStyleEnabled, certificate, sessionType);
	}

	private S3Source(String endpoint, String bucket, String accessKey, String secretKey, String region,
			boolean pathStyleEnabled, String certificate, SessionOption.SessionType sessionType) {
		this.endpoint = endpoint;
		this.bucket = bucket;
		this.accessKey = accessKey == null ? "" : accessKey;
		this.secretKey = secretKey == null ? "" : secretKey;
		this.region = region;
		this.pathStyleEnabled = pathStyleEnabled;
		this.certificate = certificate;
		this.sessionType = sessionType;
	}

	@Override
	public JobSourceType getSourceType() {
		return JobSourceType.S3;
	}

	/**
	 * Builds the client if needed; with check set, also makes sure the bucket can be reached.
	 */
	public synchronized void connect(boolean check) throws FileSyncException {
		try {
			if (client == null)
				client = buildClient();
			if (check)
				client.headBucket(b -> b.bucket(bucket));
		} catch (SdkException | IllegalArgumentException | GeneralSecurityException | IOException e) {
			throw new SourceConnectionException(e.getMessage(), e);
		}
	}

	private S3Client buildClient() throws GeneralSecurityException, IOException {
		final S3ClientBuilder builder = S3Client.builder()
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)))
				.endpointOverride(URI.create(endpoint))
				.forcePathStyle(pathStyleEnabled);
		Region clientRegion;
		try {
			clientRegion = Region.of(region);
		} catch (RuntimeException e) {
			clientRegion = Region.US_EAST_1;
		}
		builder.region(clientRegion);
		final ApacheHttpClient.Builder http = ApacheHttpClient.builder();
		final var proxy = sessionType == null ? null : sessionType.getProxy();
		if (proxy != null && proxy.getProxySettings().isEnabled()) {
			final var settings = proxy.getProxySettings();
			final ProxyConfiguration.Builder proxyBuilder = ProxyConfiguration.builder().endpoint(settings.getEndpoint());
			if (settings.isAuthenticationRequired())
				proxyBuilder.username(settings.getUsername()).password(settings.getPassword());
			http.proxyConfiguration(proxyBuilder.build());
		}
		if (certificate != null && !certificate.isBlank()) {
			final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			int index = 0;
			for (var cert : CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)))) {
				store.setCertificateEntry("source-" + index++, cert);
			}
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			http.tlsTrustManagersProvider(factory::getTrustManagers);
		}
		builder.httpClient(http.build());
		return builder.build();
	}

	private S3Client client() throws FileSyncException {
		connect(false);
		return client;
	}

	/**
	 * The object at the key, or the folder when objects lie under it; empty when neither exists.
	 */
	public Optional<BasicFileAttributes> getAttributes(String key) throws FileSyncException {
		final S3Client s3 = client();
		try {
			if (!key.isEmpty() && !key.endsWith("/")) {
				try {
					final HeadObjectResponse head = s3.headObject(b -> b.bucket(bucket).key(key));
					return Optional.of(new S3Attributes(head.contentLength(), head.lastModified(), false));
				} catch (NoSuchKeyException e) {
					// it may still be a folder
				} catch (S3Exception e) {
					if (e.statusCode() != 404)
						throw e;
				}
			}
			final String prefix = key.isEmpty() || key.endsWith("/") ? key : key + "/";
			final var listing = s3.listObjectsV2(b -> b.bucket(bucket).prefix(prefix).maxKeys(1));
			if (key.isEmpty() || !listing.contents().isEmpty())
				return Optional.of(new S3Attributes(0, null, true));
			return Optional.empty();
		} catch (SdkException e) {
			throw new SourceFileSyncException(e);
		}
	}

	public ReadableSource openReader(String key) throws FileSyncException {
		final S3Client s3 = client();
		try {
			final ResponseInputStream<GetObjectResponse> in = s3.getObject(b -> b.bucket(bucket).key(key));
			return new ObjectReader(in, in.response().contentLength());
		} catch (SdkException e) {
			throw new SourceFileSyncException(e);
		}
	}

	/**
	 * Walks the objects under the key. Objects are listed in one flat listing, so every object is
	 * a child of the starting folder and carries its full relative key.
	 */
	public <T> ParallelWalk.Handle<T> walk(String key, int depth, boolean recursive, ForkJoinPool pool,
			FailureHandler failureHandler, BiFunction<StorageUrl, BasicFileAttributes, Result<T>> visitor, S3Url base)
			throws FileSyncException {
		final S3Client s3 = client();
		final String prefix = key.isEmpty() || key.endsWith("/") ? key : key + "/";
		final S3ObjectNode root = new S3ObjectNode(this, s3, prefix, prefix, new S3Attributes(0, null, true));
		return ParallelWalk.start(pool, root, depth, recursive,
				node -> visitor.apply(base.child(node.key), node.attributes),
				(node, failure) -> failureHandler.reportFailure(base.child(node.key), failure));
	}

	@Override
	public synchronized void close() {
		if (client != null) {
			client.close();
			client = null;
		}
	}

	private record S3Attributes(long size, Instant modified, boolean directory) implements BasicFileAttributes {
		@Override
		public FileTime lastModifiedTime() {
			return modified == null ? FileTime.fromMillis(0) : FileTime.from(modified);
		}

		@Override
		public FileTime lastAccessTime() {
			return lastModifiedTime();
		}

		@Override
		public FileTime creationTime() {
			return lastModifiedTime();
		}

		@Override
		public boolean isRegularFile() {
			return !directory;
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public boolean isOther() {
			return false;
		}

		@Override
		public Object fileKey() {
			return null;
		}
	}

	/**
	 * Reads an object; read() without a buffer tells how many bytes are left, 0 at the end.
	 */
	private static final class ObjectReader implements ReadableSource {
		private final InputStream in;
		private final long size;
		private long position;

		ObjectReader(InputStream in, Long size) {
			this.in = in;
			this.size = size == null ? 0 : size;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws SourceFileSyncException {
			try {
				final int n = in.read(buffer, offset, length);
				if (n > 0)
					position += n;
				return n;
			} catch (IOException | SdkException e) {
				throw new SourceFileSyncException(e);
			}
		}

		@Override
		public int read() {
			return (int) Math.min(Integer.MAX_VALUE, Math.max(0, size - position));
		}

		@Override
		public void close() throws SourceFileSyncException {
			try {
				in.close();
			} catch (IOException e) {
				throw new SourceFileSyncException(e);
			}
		}
	}

	/**
	 * The starting folder of a walk, or one object in it. Only the folder has children: the objects
	 * listed under its prefix.
	 */
	public static final class S3ObjectNode implements SourceStream<S3ObjectNode> {
		final S3Source owner;
		final S3Client client;
		final String rootKey;
		final String key;
		final S3Attributes attributes;

		private S3ObjectNode(S3Source owner, S3Client client, String rootKey, String key, S3Attributes attributes) {
			this.owner = owner;
			this.client = client;
			this.rootKey = rootKey;
			this.key = key;
			this.attributes = attributes;
		}

		/**
		 * Null for folder markers, the keys ending with a slash.
		 */
		static S3ObjectNode fromS3Object(S3Object object, String rootKey) {
			if (object.key().endsWith("/"))
				return null;
			return new S3ObjectNode(null, null, rootKey, object.key(),
					new S3Attributes(object.size() == null ? 0 : object.size(), object.lastModified(), false));
		}

		public String getKey() {
			return key;
		}

		@Override
		public boolean hasChildren() {
			return attributes.isDirectory() && client != null;
		}

		@Override
		public Lazy<SourceCursor<S3ObjectNode>> childCursor() {
			return Lazy.of(() -> new S3ObjectIterator(this, client
					.listObjectsV2Paginator(b -> b.bucket(owner.bucket).prefix(rootKey))
					.contents()
					.iterator()));
		}
	}
}
