/*
 * Wraps an input stream so that once cancel() is called, possibly from another thread, the inner
 * stream is closed and every later read throws IOException.
 */
package io.zalnetia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CancellableInputStream extends FilterInputStream {

  private volatile boolean cancelled = false;

  public CancellableInputStream(final InputStream inner) {
    super(inner);
  }

  public void cancel() {
    // The flag is set before closing, so a read that starts after this point fails with the cancel
    // message; close errors are ignored.
    cancelled = true;
    try {
      super.close();
    } catch (IOException e) {
    }
  }

  @Override
  public int read() throws IOException {
    if (cancelled) {
      throw new IOException("InputStream cancelled");
    }

    return super.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (cancelled) {
      throw new IOException("InputStream cancelled");
    }

    return super.read(b, off, len);
  }
}
