/*
 * Defines an operation that carries a DataUnit and runs against a primary and an optional
 * secondary connection. It can be executed with an analytics reporter or retried from an index.
 * NULL_OP stands for no operation: its isNull returns true while BaseOperation's returns false, so
 * callers can test for it without comparing references.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.objectStorage.LockManager;

/** Represent an operation to execute on a primary and optional secondary connection. */
public interface Operation {
  /**
   * Every method besides isNull and toString throws UnsupportedOperationException, so callers must
   * check isNull before touching anything else.
   */
  Operation NULL_OP =
      new Operation() {
        @Override
        public boolean isNull() {
          return true;
        }

        @Override
        public DataUnit getDataUnit() {
          throw new UnsupportedOperationException("null op has no data unit");
        }

        @Override
        public LockManager getPrimaryConnection() {
          throw new UnsupportedOperationException("null op has no connection");
        }

        @Override
        public LockManager getSecondaryConnection() {
          throw new UnsupportedOperationException("null op has no connection");
        }

        @Override
        public Operation retry(int fromIndex) {
          throw new UnsupportedOperationException("null op cannot be retried");
        }

        @Override
        public void execute(AnalyticsReporter analyticsReporter) throws InterruptedException {
          throw new UnsupportedOperationException("null op cannot be executed");
        }

        @Override
        public int getExecutionIndex() {
          throw new UnsupportedOperationException("null op has no execution index");
        }

        @Override
        public String toString() {
          return "NULL-OP";
        }
      };

  /**
   * @return whether this is {@link Operation#NULL_OP}
   */
  boolean isNull();

  DataUnit getDataUnit();

  LockManager getPrimaryConnection();

  LockManager getSecondaryConnection();

  Operation retry(int fromIndex);

  void execute(AnalyticsReporter analyticsReporter) throws InterruptedException;

  int getExecutionIndex();

  String toString();
}
