/*
 * Addresses an S3 bucket, or a key inside it, as a string of the form base/bucket/key and keeps
 * the parts alongside. The two-argument constructor makes a bucket root with an empty key. child
 * and resolve build deeper keys through the copy constructor, which validates the bucket and key
 * again. Parent checks and relativize compare whole URL strings with / as the separator.
 */
package io.zalnetia;

import io.zalnetia.common.util.CommonUtils;

public final class S3Url extends StorageUrl {

	public static final String SEPARATOR = "/";

	public static String resolveUrl(final S3Url self, final String key) {
		return joinPath(self.base, self.bucket, key);
	}

	public static String joinPath(final String base, final String bucket, final String key) {
		// An empty key or / gives the bare bucket URL. A key with a leading slash is appended as
		// is; otherwise one slash is inserted: base s3, bucket b and key x/y give s3/b/x/y.
		if(key.isEmpty() || key.equals(S3Url.SEPARATOR)) {
			return S3Url.buildUrl(base, bucket);
		} else if(key.startsWith(S3Url.SEPARATOR)) {
			return S3Url.buildUrl(base, bucket) + key;
		} else {
			return S3Url.buildUrl(base, bucket) + S3Url.SEPARATOR + key;
		}
	}

	public static String buildUrl(final String base, final String bucketName) {
		return base + S3Url.SEPARATOR + bucketName;
	}

	private final String base;
	private final String bucket;
	private final String key;
	private final String url;

	public S3Url(final String base0, final String bucket0) throws IllegalArgumentException {
		// Only one trailing slash is stripped from base and one leading slash from the bucket,
		// before the bucket name is validated.
		this.base = base0.endsWith(S3Url.SEPARATOR) ? base0.substring(0, base0.length() - 1) : base0;
		this.bucket = bucket0.startsWith(S3Url.SEPARATOR) ? bucket0.substring(S3Url.SEPARATOR.length()) : bucket0;
		if(!CommonUtils.isValidBucketName(this.bucket)) {
			throw new IllegalArgumentException("Cannot accept invalid S3 bucket name");
		}
		this.key = "";
		this.url = S3Url.buildUrl(this.base, this.bucket);
	}

	public S3Url(final S3Url origin, final String childKey) throws IllegalArgumentException {
		this.base = origin.getBase();
		this.bucket = origin.getBucket();
		if(!CommonUtils.isValidBucketName(this.bucket)) {
			throw new IllegalArgumentException("Cannot accept invalid S3 bucket name");
		}
		// The URL is resolved against origin's base and bucket only, not its key, so childKey must
		// already be the full key from the bucket root; child builds that full key.
		if(childKey.isEmpty()) {
			this.key = "";
			this.url = S3Url.resolveUrl(origin, "");
		} else {
			if(!CommonUtils.isValidPath(childKey)) {
				throw new IllegalArgumentException("Cannot accept invalid S3 key path");
			}
			// One leading slash is removed after validation, so the stored key and the URL carry
			// no doubled slash from it.
			this.key = childKey.startsWith(S3Url.SEPARATOR) ? childKey.substring(S3Url.SEPARATOR.length()) : childKey;
			this.url = S3Url.resolveUrl(origin, this.key);
		}
	}

	public String getBase() {
		return this.base;
	}

	public String getBucket() {
		return this.bucket;
	}

	public String getKey() {
		return this.key;
	}

	public S3Url child(final String relativeKey) throws IllegalArgumentException {
		if(this.key.isEmpty()) {
			return new S3Url(this, relativeKey);
		} else {
			final var relativeKeyN = relativeKey.startsWith(S3Url.SEPARATOR) ? relativeKey.substring(S3Url.SEPARATOR.length()) : relativeKey;
			// Joins with exactly one slash: key a/ and relative /b give a/b.
			final var fullKey = (this.key.endsWith(S3Url.SEPARATOR) ? this.key.substring(0, this.key.length() - 1) : this.key) + S3Url.SEPARATOR + relativeKeyN;
			return new S3Url(this, fullKey);
		}
	}

	@Override
	public boolean isParentOf(final String fullUrl) {
		// s3/b/x is a parent of s3/b/x/y but not of s3/b/xy, because the trailing slash is
		// required on both sides.
		final var selfN = this.url.endsWith(S3Url.SEPARATOR) ? this.url : this.url + S3Url.SEPARATOR;
		final var fullN = fullUrl.endsWith(S3Url.SEPARATOR) ? fullUrl : fullUrl + S3Url.SEPARATOR;
		return fullN.startsWith(selfN);
	}

	@Override
	public void requireParentOf(final String fullUrl) throws IllegalArgumentException  {
		if(!this.isParentOf(fullUrl)) {
			throw new IllegalArgumentException(String.format("Invalid S3 sub URL '%s' because it does not start with source URL '%s'", fullUrl, this.url));
		}
	}

	@Override
	public String relativize(final String fullUrl) throws IllegalArgumentException {
		this.requireParentOf(fullUrl);
		// This cut is valid because the requireParentOf call above guarantees the prefix.
		final var substr = fullUrl.substring(this.url.length());
		return substr.startsWith(S3Url.SEPARATOR) ? substr.substring(S3Url.SEPARATOR.length()) : substr;
	}

	@Override
	public String toString() {
		return this.url;
	}

	@Override
	public StorageUrl resolve(final String relativeKey) throws IllegalArgumentException {
		return this.child(relativeKey);
	}

}
