package io.zalnetia.common.model.location;

/**
 * Connection state of a file-sync job source as the API shows it. The lowercase value is the
 * serialized form.
 */
public enum FeJobSourceConnectionState {
  UNKNOWN("unknown"),
  CONNECTED("connected"),
  DISCONNECTED("disconnected"),
  ERROR("error");

  private final String value;

  FeJobSourceConnectionState(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

  public static FeJobSourceConnectionState fromValue(String value) {
    for (FeJobSourceConnectionState s : FeJobSourceConnectionState.values()) {
      if (s.value.equalsIgnoreCase(value)) {
        return s;
      }
    }
    return null;
  }

  public static String serialize(FeJobSourceConnectionState state) {
    return state.toString();
  }

  public static FeJobSourceConnectionState deserialize(String value) {
    return FeJobSourceConnectionState.fromValue(value);
  }
}
