/*
 * Local filesystem location that validates its path on construction and answers prefix questions
 * on the path's string form. Parent checks and relativize compare strings using the platform
 * separator rather than Path semantics.
 */
package io.zalnetia;

import io.zalnetia.common.util.CommonUtils;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class LocalUrl extends StorageUrl {

	public static String separator() {
		return FileSystems.getDefault().getSeparator();
	}

	private final Path path;
	private final String pathString;

	public LocalUrl(final Path localPath) throws IllegalArgumentException {
		this(localPath.toString());
	}

	public LocalUrl(final String localPathString) throws IllegalArgumentException {
		final Path localPath;
		try {
			localPath = Path.of(localPathString);
		} catch(final InvalidPathException ex) {
			throw new IllegalArgumentException(String.format("Cannot parse local path: %s", ex.getMessage()));
		}
		// Validation is skipped for an empty path or one whose last name is empty. Otherwise all
		// name elements, without any root, are converted to Unix form and checked.
		if((localPath.getNameCount() > 0) && !localPath.getFileName().toString().isEmpty() && !CommonUtils.isValidPath(CommonUtils.toUnixPath(localPath.subpath(0, localPath.getNameCount())))) {
			throw new IllegalArgumentException("Cannot accept invalid local path");
		}
		this.path = localPath;
		this.pathString = localPath.toString();
	}

	public Path getPath() {
		return this.path;
	}

	public LocalUrl resolveLocal(final String relativePath) throws IllegalArgumentException {
		try {
			// Goes back through the String constructor, so the resolved path is validated again.
			return new LocalUrl(this.path.resolve(relativePath));
		} catch(final InvalidPathException ex) {
			throw new IllegalArgumentException(String.format("Cannot resolve local path: %s", ex.getMessage()));
		}
	}

	@Override
	public boolean isParentOf(final String localPathString) {
		final var separator = LocalUrl.separator();
		// A separator is appended to both sides so a sibling with a longer name cannot match: with
		// separator /, /data is not a parent of /database, because /database/ does not start with
		// /data/. A path is counted as its own parent.
		final var selfN = this.pathString.endsWith(separator) ? this.pathString : this.pathString + separator;
		final var sourceN = localPathString.endsWith(separator) ? localPathString : localPathString + separator;
		return sourceN.startsWith(selfN);
	}

	@Override
	public void requireParentOf(final String localPathString) throws IllegalArgumentException {
		if(!this.isParentOf(localPathString)) {
			throw new IllegalArgumentException(String.format("Invalid LOCAL sub URL '%s' because it does not start with source URL '%s'",
					localPathString, this.pathString));
		}
	}

	@Override
	public String relativize(final String localPathString) throws IllegalArgumentException {
		this.requireParentOf(localPathString);
		// Cuts off self's length and drops one leading separator: self /data and /data/a/b gives
		// a/b, while /data and /data gives an empty string.
		final var substr = localPathString.substring(this.pathString.length());
		final var separator = LocalUrl.separator();
		return substr.startsWith(separator) ? substr.substring(separator.length()) : substr;
	}

	@Override
	public String toString() {
		return this.pathString;
	}

	@Override
	public StorageUrl resolve(final String relativePath) throws IllegalArgumentException {
		return this.resolveLocal(relativePath);
	}

}
