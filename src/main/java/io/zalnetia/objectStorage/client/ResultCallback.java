/*
 * Receives a Result; andThen commits to after first, then to this callback in a finally block,
 * even if after throws.
 */
package io.zalnetia.objectStorage.client;

import java.util.Objects;

@FunctionalInterface
public interface ResultCallback {

  void commit(Result result);

  default ResultCallback andThen(final ResultCallback after) {
    Objects.requireNonNull(after);
    return (Result result) -> {
      try {
        after.commit(result);
      } finally {
        commit(result);
      }
    };
  }
}
