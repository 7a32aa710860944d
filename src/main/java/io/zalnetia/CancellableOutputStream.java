/*
 * Wraps an output stream so that writes throw IOException once a cancel flag is set. The flag can
 * be shared between streams so that one cancel stops them all, and cancelling does not close the
 * inner stream.
 */
package io.zalnetia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancellableOutputStream extends FilterOutputStream {

  private final AtomicBoolean cancelled;

  public CancellableOutputStream(OutputStream out) {
    this(out, new AtomicBoolean(false));
  }

  /**
   * Passing the same AtomicBoolean to several streams makes them cancel together.
   */
  public CancellableOutputStream(OutputStream out, final AtomicBoolean isCancelled) {
    super(out);
    this.cancelled = isCancelled;
  }

  public void cancel() {
    cancelled.set(true);
  }

  public boolean isCancelled() {
    return cancelled.get();
  }

  @Override
  public void write(int b) throws IOException {
    if (cancelled.get()) {
      throw new IOException("Write cancelled");
    }

    out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (cancelled.get()) {
      throw new IOException("Write cancelled");
    }

    out.write(b, off, len);
  }
}
