/*
 * Holds one mutable string, which is null until set.
 */
package io.zalnetia;

public class ValueHolder {
  private String value;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
