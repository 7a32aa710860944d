/*
 * Tallies add and remove events beside a finished flag; hasChanges turns true once either tally is
 * above zero, and nothing here resets the tallies or the flag.
 */
package io.zalnetia;

public class PendingCounts {
  private long addCount = 0;
  private long removeCount = 0;
  private boolean finished = false;

  public long getAddCount() {
    return addCount;
  }

  public long getRemoveCount() {
    return removeCount;
  }

  public void incrementAddCount() {
    addCount++;
  }

  public void incrementRemoveCount() {
    removeCount++;
  }

  public boolean hasChanges() {
    return addCount > 0 || removeCount > 0;
  }

  public boolean isFinished() {
    return finished;
  }

  public void markFinished() {
    finished = true;
  }
}
