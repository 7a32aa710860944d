package io.zalnetia;

import java.util.List;

/**
 * The samples an analytics query returns, one per flush slot in time order.
 */
public final class SampleSeries {
    private final List<UsageSample> samples;

    public SampleSeries(List<UsageSample> samples) {
        this.samples = List.copyOf(samples);
    }

    public List<UsageSample> getSamples() {
        return samples;
    }
}
