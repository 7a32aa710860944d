package io.zalnetia;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a stored timeline into one sample per flush slot.
 */
public final class UsageSamples {
    private UsageSamples() {
    }

    /**
     * One sample per slot in [from, to), step apart. A slot with a stored point takes its value
     * and flag; a slot without one repeats the last value seen, starting from {@code preceding}
     * (the last point before {@code from}) or 0, unflagged.
     */
    public static List<UsageSample> fromTimeline(InstantTimeline series, SequencedInstant preceding,
                                                 Instant from, Instant to, Duration step) {
        List<UsageSample> samples = new ArrayList<>();
        long last = preceding != null ? preceding.getSequence() : 0;
        for (Instant slot = from; slot.isBefore(to); slot = slot.plus(step)) {
            SequencedInstant point = series.get(slot);
            if (point != null) {
                last = point.getSequence();
                samples.add(new UsageSample(slot, last, point.getFlags() != 0));
            } else {
                samples.add(new UsageSample(slot, last, false));
            }
        }
        return samples;
    }
}
