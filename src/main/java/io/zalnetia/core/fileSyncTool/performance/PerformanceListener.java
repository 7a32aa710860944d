/*
 * Listener for seek events and a sample supplier, which JobPerformanceTracker implements.
 */
package io.zalnetia.core.fileSyncTool.performance;

import java.util.function.Supplier;

public interface PerformanceListener {
    void recordSeek(String name);
    void recordSeekEvent(String name);
    void setSampleSupplier(Supplier<SampleSnapshot> supplier);
    /**
     * Every method has an empty body, so calls on NOOP have no effect.
     */
    PerformanceListener NOOP = new PerformanceListener() {
        @Override
        public void recordSeek(String name) {}
        @Override
        public void recordSeekEvent(String name) {}
        @Override
        public void setSampleSupplier(Supplier<SampleSnapshot> supplier) {}
    };
}
