/*
 * Runs a subclass's work once and lets another thread cancel it. run() calls doRun() and then
 * opens a one-shot latch. The first cancel() sets a flag, calls doCancel() and waits up to a
 * minute on that latch, so it normally returns only after doRun() has ended.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbortableTask {

  /**
   * Set by the first cancel(), not by run(); isCancelled() reports it.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);
  private final CountDownLatch doneLatch = new CountDownLatch(1);

  protected abstract void doRun()
      throws StorageCloudException, StorageException2, StorageFaultException;

  protected abstract void doCancel();

  public final void run()
      throws StorageCloudException, StorageException2, StorageFaultException {
    try {
      this.doRun();
    } finally {
      // Counted down in finally so that a waiting cancel() is released even when doRun() throws.
      this.doneLatch.countDown();
    }
  }

  public final void cancel() {
    final boolean priorValue = this.started.getAndSet(true);
    if (!priorValue) {
      this.doCancel();

      try {
        // The latch is opened only by run(), so if run() was never called this waits the full
        // minute.
        this.doneLatch.await(1, TimeUnit.MINUTES);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public final boolean isCancelled() {
    return this.started.get();
  }
}
