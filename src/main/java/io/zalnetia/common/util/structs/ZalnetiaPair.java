/*
 * Mutable key/value pair with value-based equality and hashing and a custom Externalizable form.
 * writeExternal emits, for k and then v, an int marker followed by the object only when it is
 * non-null. readExternal must read in that same order. The public no-argument constructor is
 * required because Externalizable deserialization instantiates through it.
 */
package io.zalnetia.common.util.structs;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class ZalnetiaPair<K, V> implements Externalizable, Serializable {
  private static final long serialVersionUID = 6005334589695918533L;

  private K k;
  private V v;

  public ZalnetiaPair() {}

  public ZalnetiaPair(K k, V v) {
    this.k = k;
    this.v = v;
  }

  public K getK() {
    return k;
  }

  public V getV() {
    return v;
  }

  public void setK(K k) {
    this.k = k;
  }

  public void setV(V v) {
    this.v = v;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the 31-multiplier combination, with nulls counted as 0. For example, if k and v are
    // both null, the result is 31*(31*1+0)+0 = 961.
    result = prime * result + ((k == null) ? 0 : k.hashCode());
    result = prime * result + ((v == null) ? 0 : v.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Comparing classes means an instance of a subclass never equals a plain ZalnetiaPair.
    if (getClass() != obj.getClass()) return false;
    ZalnetiaPair<?, ?> other = (ZalnetiaPair<?, ?>) obj;
    if (k == null) {
      if (other.k != null) return false;
    } else if (!k.equals(other.k)) return false;
    if (v == null) {
      if (other.v != null) return false;
    } else if (!v.equals(other.v)) return false;
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    int kValid = input.readInt();
    // Any non-negative marker means an object follows; writeExternal writes 0 when the field is
    // present and -1 when it is null.
    if (kValid >= 0) {
      this.k = (K) input.readObject();
    } else {
      this.k = null;
    }
    int vValid = input.readInt();
    if (vValid >= 0) {
      this.v = (V) input.readObject();
    } else {
      this.v = null;
    }
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    if (this.k == null) {
      output.writeInt(-1);
    } else {
      output.writeInt(0);
      output.writeObject(this.k);
    }

    if (this.v == null) {
      output.writeInt(-1);
    } else {
      output.writeInt(0);
      output.writeObject(this.v);
    }

    // Flushing after both fields pushes the written pair through to the underlying stream before
    // returning.
    output.flush();
  }

  @Override
  public String toString() {
    return "ZalnetiaPair [k=" + k + ", v=" + v + "]";
  }
}
