/*
 * Collects entries in insertion order and records the index of the latest one added as current;
 * with none marked the index stays 0, even when the list is empty.
 */
package io.zalnetia;

import java.util.ArrayList;
import java.util.List;

public class EntryCursor {

  private final ArrayList<TrackedEntry> entries = new ArrayList<>();
  private int currentIndex = 0;

  public List<TrackedEntry> getEntries() {
    return entries;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void add(TrackedEntry trackedEntry, boolean isCurrent) {
    entries.add(trackedEntry);
    if (isCurrent) {
      currentIndex = entries.size() - 1;
    }
  }
}
