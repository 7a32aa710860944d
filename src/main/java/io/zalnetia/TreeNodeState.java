/*
 * Mutable holder that pairs a NodeCount with an int count and a pending flag; setNode sets node
 * and count together, and the pending flag is set separately.
 */
package io.zalnetia;

public class TreeNodeState {

  private NodeCount node;
  private int count;
  private boolean pending;

  public void setNode(NodeCount node, int count) {
    this.node = node;
    this.count = count;
  }

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  public NodeCount getNode() {
    return node;
  }

  public int getCount() {
    return count;
  }

  public boolean isPending() {
    return pending;
  }
}
