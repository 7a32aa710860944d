package io.zalnetia;

import io.zalnetia.common.util.CommonUtils;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;

public final class SmbUrl extends StorageUrl {

	public static final String SEPARATOR = "/";

	public static String resolveUrl(final SmbUrl self, final String path) {
		return joinPath(self.host, self.share, path);
	}

	public static String joinPath(final String host, final String share, final String path) {
		if(path.isEmpty() || path.equals(SmbUrl.SEPARATOR)) {
			return SmbUrl.buildUrl(host, share);
		} else if(path.startsWith(SmbUrl.SEPARATOR)) {
			return SmbUrl.buildUrl(host, share) + path;
		} else {
			return SmbUrl.buildUrl(host, share) + SmbUrl.SEPARATOR + path;
		}
	}

	public static String buildUrl(final String host, final String share) {
		return "smb://" + host + SmbUrl.SEPARATOR + share;
	}

	private final String host;
	private final String share;
	private final Path path;
	private final String url;

	public SmbUrl(final String host, final String share) throws IllegalArgumentException {
		if (!CommonUtils.isValidPath(share)) {
			throw new IllegalArgumentException("SMB share name cannot be converted to a valid volume path");
		}
		// Both must be non-null. The URL is built from the arguments as given, without trimming
		// slashes.
		this.host = Objects.requireNonNull(host);
		this.share = Objects.requireNonNull(share);
		this.path = Path.of("");
		this.url = SmbUrl.buildUrl(host, share);
	}

	public SmbUrl(final SmbUrl parent, final Path child) throws IllegalArgumentException {
		this.host = parent.host;
		this.share = parent.share;
		final Path childPath;
		try {
			// Reparsing the child's string puts it on the default filesystem, and a bad name
			// becomes IllegalArgumentException.
			childPath = Path.of(child.toString());
		} catch(final InvalidPathException ex) {
			throw new IllegalArgumentException(String.format("Cannot parse SMB path: %s", ex.getMessage()));
		}
		if(childPath.isAbsolute()) {
			throw new IllegalArgumentException("Cannot accept absolute SMB path");
		}
		// A path with no names, or with an empty last name, becomes the share root, so resolving
		// an empty string gives back the root URL.
		if((childPath.getNameCount() == 0) || childPath.getFileName().toString().isEmpty()) {
			this.path = Path.of("");
			this.url = SmbUrl.resolveUrl(parent, "");
		} else {
			if(!CommonUtils.isValidPath(CommonUtils.toUnixPath(childPath))) {
				throw new IllegalArgumentException("Cannot accept invalid SMB path");
			}
			this.path = childPath;
			this.url = SmbUrl.resolveUrl(parent, SmbUrl.toSlashPath(childPath));
		}
	}

	public String getHost() {
		return this.host;
	}

	public String getShare() {
		return this.share;
	}

	public String getPath() {
		return SmbUrl.toSlashPath(this.path);
	}

	public SmbUrl child(final String relativePathString) throws IllegalArgumentException {
		try {
			// Resolving against the current path makes names accumulate: path a plus b gives a/b.
			// An absolute argument replaces the path, and the constructor then rejects it.
			return new SmbUrl(this, this.path.resolve(relativePathString));
		} catch(final InvalidPathException ex) {
			throw new IllegalArgumentException(String.format("Cannot resolve SMB path: %s", ex.getMessage()));
		}
	}

	@Override
	public boolean isParentOf(final String fullUrl) {
		final var selfN = this.url.endsWith(SmbUrl.SEPARATOR) ? this.url : this.url + SmbUrl.SEPARATOR;
		final var fullN = fullUrl.endsWith(SmbUrl.SEPARATOR) ? fullUrl : fullUrl + SmbUrl.SEPARATOR;
		return fullN.startsWith(selfN);
	}

	@Override
	public void requireParentOf(final String fullUrl) throws IllegalArgumentException {
		if(!this.isParentOf(fullUrl)) {
			throw new IllegalArgumentException(String.format("Invalid SMB sub URL '%s' because it does not start with source URL '%s'",
					fullUrl, this.url));
		}
	}

	@Override
	public String relativize(final String fullUrl) throws IllegalArgumentException {
		this.requireParentOf(fullUrl);
		final var substr = fullUrl.substring(this.url.length());
		return substr.startsWith(SmbUrl.SEPARATOR) ? substr.substring(SmbUrl.SEPARATOR.length()) : substr;
	}

	@Override
	public String toString() {
		return this.url;
	}

	private static String toSlashPath(final Path path) {
		final var separator = path.getFileSystem().getSeparator();
		// Replaces separators only when the filesystem's separator differs from /, then drops one
		// leading slash.
		final var slashPath = separator.equals(SmbUrl.SEPARATOR) ? path.toString() : path.toString().replace(separator, SmbUrl.SEPARATOR);
		return slashPath.startsWith(SmbUrl.SEPARATOR) ? slashPath.substring(SmbUrl.SEPARATOR.length()) : slashPath;
	}

	@Override
	public StorageUrl resolve(final String relativePathString) throws IllegalArgumentException {
		return this.child(relativePathString);
	}

}
