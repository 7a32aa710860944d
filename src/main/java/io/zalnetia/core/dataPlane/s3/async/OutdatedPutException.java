/*
 * Checked exception with the fixed message "Outdated PUT request".
 */
package io.zalnetia.core.dataPlane.s3.async;

public class OutdatedPutException extends Exception {
  public OutdatedPutException() {
    super("Outdated PUT request");
  }
}
