/*
 * Holds four integer erasure-coding settings (size, k, m, w), stores them as four ints through
 * Java externalization, and turns them into Jerasure block parameters. Equality and hashing use
 * all four fields.
 */
package io.zalnetia.objectStorage.ec.old;

import io.zalnetia.objectStorage.ec.EC;
import io.zalnetia.objectStorage.ec.jerasure.JerasureParamsV0;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

public final class OldReedSolInfo implements Externalizable {

  private int size;
  private int w;
  private int k;
  private int m;

  /**
   * The argument order here is size, k, m, w, which differs from the order writeExternal puts on
   * the stream.
   */
  public OldReedSolInfo(int size, int k, int m, int w) {
    this.size = size;
    this.k = k;
    this.m = m;
    this.w = w;
  }

  /**
   * Externalizable needs a public no-argument constructor: deserialization creates the instance
   * first and then fills it through readExternal.
   */
  public OldReedSolInfo() {}

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public int getW() {
    return w;
  }

  public int getK() {
    return k;
  }

  public int getM() {
    return m;
  }

  /**
   * Reads size, w, k, m in that order, which must match writeExternal or stored data lands in the
   * wrong fields.
   */
  @Override
  public void readExternal(ObjectInput input) throws IOException {
    this.size = input.readInt();
    this.w = input.readInt();
    this.k = input.readInt();
    this.m = input.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeInt(this.size);
    output.writeInt(this.w);
    output.writeInt(this.k);
    output.writeInt(this.m);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.size, this.k, this.m, this.w);
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof OldReedSolInfo other
        && this.size == other.size
        && this.k == other.k
        && this.m == other.m
        && this.w == other.w);
  }

  @Override
  public String toString() {
    return "[size=%d | k=%d | m=%d | w=%d]".formatted(size, k, m, w);
  }

  public EC.BlockParameters asBlockParameters() {
    return new JerasureParamsV0(size, k, m, w, false);
  }
}
