/*
 * A priority-level queue of Operation tasks; StorageOperation adds to it at levels 0, 1 or 2.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.PriorityLevelQueue;

public class TaskQueue extends PriorityLevelQueue<Operation> {

  public TaskQueue() {
    super(false);
  }
}
