/*
 * Checked exception with the fixed message "Aborted", used to fail the completion futures of
 * aborted transfers.
 */
package io.zalnetia.core.dataPlane.s3.async;

public class AbortedException extends Exception {
  public AbortedException() {
    super("Aborted");
  }
}
