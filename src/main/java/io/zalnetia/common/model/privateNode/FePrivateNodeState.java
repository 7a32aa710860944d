package io.zalnetia.common.model.privateNode;

/**
 * State of a private node: PENDING until it is configured, then OK or ERROR by its last
 * connection test. The lowercase value is the serialized form.
 */
public enum FePrivateNodeState {
  PENDING("pending"),
  OK("ok"),
  ERROR("error");

  private final String value;

  FePrivateNodeState(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

  public static FePrivateNodeState fromValue(String value) {
    for (FePrivateNodeState s : FePrivateNodeState.values()) {
      if (s.value.equalsIgnoreCase(value)) {
        return s;
      }
    }
    return null;
  }

  public static String serialize(FePrivateNodeState state) {
    return state.toString();
  }

  public static FePrivateNodeState deserialize(String value) {
    return FePrivateNodeState.fromValue(value);
  }
}
