package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The metadata of a path or node is not there. Without a type it reports PATH_NOT_EXIST.
 */
public class MetadataNotFoundException extends InternalErrorException {

	public MetadataNotFoundException() {
		super(UserErrorType.PATH_NOT_EXIST);
	}

	public MetadataNotFoundException(String path) {
		super(UserErrorType.PATH_NOT_EXIST, path);
	}

	public MetadataNotFoundException(UserErrorType type) {
		super(type);
	}
}
