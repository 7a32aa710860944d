package io.zalnetia.objectStorage.client;

import com.fasterxml.jackson.annotation.JsonValue;

import io.zalnetia.client.model.VolumeUploadMode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Erasure-coding layouts for uploads. Each constant gives only n, f and k; m and the write quorum
 * are derived in the constructor.
 */
public enum UploadMode {
    /**
     * asynchronous, available after k+f confirmations, erasure-coded n=4, f=1, k=2, m=2
     */
    ASYNCHRONOUS_N4_F1_K2(0, "async-n4-f1-k2", 4, 1, 2),
    /**
     * synchronous, available after n confirmations, erasure-coded n=4, f=1, k=3, m=1
     */
    SYNCHRONOUS_N4_F1_K3(1, "sync-n4-f1-k3", 4, 1, 3),

    ;

    private static final Map<Integer, UploadMode> BY_JSON_VALUE;
    private static final Map<String, UploadMode> BY_TEXT_VALUE;

    static {
        // toUnmodifiableMap throws on a duplicate key, so two constants sharing a json or text
        // value make class initialization fail.
        BY_JSON_VALUE = Stream.of(values()).collect(Collectors.toUnmodifiableMap(UploadMode::toJsonValue, Function.identity()));
        BY_TEXT_VALUE = Stream.of(values()).collect(Collectors.toUnmodifiableMap(UploadMode::toString, Function.identity()));
    }

    private final int jsonValue;

    private final String textValue;

    /** number of configured storages */
    private final int n;

    /** number of tolerated Byzantine nodes */
    private final int f;

    /** number of data blocks used by erasure coding */
    private final int ecK;

    /** number of parity blocks used by erasure coding */
    private final int ecM;

    /** minimum number of successful operations to fulfill a write request */
    private final int dataWriteQuorum;

    /**
     * These checks keep k+f ≤ n and m ≥ 1. For example, n=4, f=1, k=2 gives m=2, write quorum 3
     * and read quorum 2, while k=3 gives m=1 and write quorum 4.
     */
    private UploadMode(int jsonValue, String textValue, int n, int f, int ecK) {
        if (n < 1) {
            throw new IllegalArgumentException("N must be positive");
        }
        if (f < 0) {
            throw new IllegalArgumentException("F must be non-negative");
        }
        // Integer division makes this n ≥ 3f+1: n=4 allows f ≤ 1, and n=3 allows only f=0.
        if (f > (n - 1) / 3) {
            throw new IllegalArgumentException("N must be at least 3F+1");
        }
        if (ecK < 0) {
            throw new IllegalArgumentException("K must be non-negative");
        }
        if (ecK >= n) {
            throw new IllegalArgumentException("K must be less than N");
        }
        if (ecK > n - f) {
            throw new IllegalArgumentException("K must be at most N-F");
        }

        this.jsonValue = jsonValue;
        this.textValue = Objects.requireNonNull(textValue);
        this.n = n;
        this.f = f;
        this.ecK = ecK;
        this.ecM = n - ecK;
        // minimum number of successful operations to fulfill a write request
        this.dataWriteQuorum = ecK + f;
    }

    @JsonValue
    public int toJsonValue() {
        return jsonValue;
    }

    /**
     * An unknown value gives an empty Optional, not an exception.
     */
    public static Optional<UploadMode> fromJsonValue(int jsonValue) {
        return Optional.ofNullable(BY_JSON_VALUE.get(jsonValue));
    }

    /** number of configured storages */
    public int getN() {
        return n;
    }

    /** number of tolerated Byzantine failures */
    public int getF() {
        return f;
    }

    /** data blocks used by erasure coding */
    public int getEcK() {
        return ecK;
    }

    /** parity blocks used by erasure coding */
    public int getEcM() {
        return ecM;
    }

    /** minimum number of successful operations to fulfill a write request */
    public int getDataWriteQuorum() {
        return dataWriteQuorum;
    }

    /** minimum number of successful operations to fulfill a read request */
    public int getDataReadQuorum() {
        return ecK;
    }

    /** whether data operations need N confirmations or K+F confirmations */
    public boolean isDataWriteSynchronous() {
        // True only when k+f equals n; with n=4 and f=1 that means k=3.
        return dataWriteQuorum == n;
    }

    /**
     * The switch has no default, so a new constant won't compile until its fallback is chosen
     * here. A mode that returns itself has no fallback.
     */
    public UploadMode fallback() {
        return switch (this) {
            case ASYNCHRONOUS_N4_F1_K2 -> ASYNCHRONOUS_N4_F1_K2;
            case SYNCHRONOUS_N4_F1_K3 -> ASYNCHRONOUS_N4_F1_K2;
        };
    }

    public static UploadMode getDefault() {
        return ASYNCHRONOUS_N4_F1_K2;
    }

    /**
     * Only n=4, f=1 is supported; any other pair throws.
     */
    public static UploadMode getDefaultFor(int n, int f) {
        if (n == 4 && f == 1) {
            return ASYNCHRONOUS_N4_F1_K2;
        }

        throw new UnsupportedOperationException("Unsupported upload mode for N=%d and F=%d".formatted(n, f));
    }

    /**
     * The text value is also the key of BY_TEXT_VALUE, so changing this changes what ofString and
     * isValidString accept.
     */
    @Override
    public String toString() {
        return textValue;
    }

    public static UploadMode ofString(String value) {
        var v = BY_TEXT_VALUE.get(value);
        if (v != null) {
            return v;
        } else {
            throw new IllegalArgumentException("Unknown UploadMode from string value");
        }
    }

    public static boolean isValidString(String value) {
        return BY_TEXT_VALUE.containsKey(value);
    }

    /**
     * A null string maps to the default mode.
     */
    public static UploadMode ofVolumeUploadMode(String volumeUploadMode) {
        return volumeUploadMode == null ? getDefault() : ofVolumeUploadMode(VolumeUploadMode.ofString(volumeUploadMode));
    }

    /**
     * A null argument throws NullPointerException from the switch.
     */
    public static UploadMode ofVolumeUploadMode(VolumeUploadMode volumeUploadMode) {
        return switch (volumeUploadMode) {
            case ASYNCHRONOUS_N4_F1_K2 -> ASYNCHRONOUS_N4_F1_K2;
            case SYNCHRONOUS_N4_F1_K3 -> SYNCHRONOUS_N4_F1_K3;
        };
    }
}
