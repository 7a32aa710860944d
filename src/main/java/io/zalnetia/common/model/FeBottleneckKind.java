/*
 * Maps each bottleneck kind to a camel-case wire value for serialization, and separately to a
 * human-readable label through toDescription. deserialize and fromValue look a constant up by wire
 * value, ignoring case, and return null when nothing matches.
 */
package io.zalnetia.common.model;

/** Identifies which resource is currently constraining throughput. */
public enum FeBottleneckKind {
    IDLE("idle"),
    READ_BOUND("readBound"),
    WRITE_BOUND("writeBound"),
    SMB_CREDIT_STARVED("smbCreditStarved")
    ;

    private final String value;

    FeBottleneckKind(String v) {
        value = v;
    }

    public static String serialize(FeBottleneckKind kind) {
        return kind.toString();
    }

    public static FeBottleneckKind deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    /**
     * The switch has no default branch, so adding a constant without a label here fails to
     * compile.
     */
    public String toDescription() {
        return switch (this) {
            case IDLE -> "Idle";
            case READ_BOUND -> "Read-bound";
            case WRITE_BOUND -> "Write-bound";
            case SMB_CREDIT_STARVED -> "SMB credit-starved";
        };
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeBottleneckKind fromValue(String v) {
      for (FeBottleneckKind b : FeBottleneckKind.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
