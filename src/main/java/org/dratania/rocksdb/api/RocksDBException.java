/*
 * Checked exception carrying only a message, raised by the database methods.
 */
package org.dratania.rocksdb.api;

public class RocksDBException extends Exception {
  public RocksDBException(final String message) {
    super(message);
  }
}
