/*
 * Callback for failures tied to a storage URL or a plain path; both reportFailure defaults wrap
 * their argument in an Either and forward to failed.
 */
package io.zalnetia.core.fileSyncTool.source;

import io.zalnetia.StorageUrl;
import io.zalnetia.common.util.structs.Either;

@FunctionalInterface
public interface FailureHandler {
  void failed(Either<StorageUrl, String> url, Throwable ex);

  default void reportFailure(StorageUrl url, Throwable ex) {
    failed(Either.left(url), ex);
  }

  default void reportFailure(String path, Throwable ex) {
    failed(Either.right(path), ex);
  }
}
