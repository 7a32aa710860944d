/*
 * Gives one interface over two speed trackers: createTransfer wraps TransferSpeedTracker, which
 * measures each transfer from start to stop, and createMovingAverage wraps
 * MovingAverageSpeedTracker, which sums bytes reported during transfers into a per-second moving
 * average. Callers start a transfer by key, may report bytes, stop it and read the average as a
 * whole number.
 */
package io.zalnetia;

public abstract class SpeedTracker implements AutoCloseable {
    public static SpeedTracker createTransfer(String name, boolean printDebug) {
        return new TransferSpeedTrackerWrapper(name, printDebug);
    }

    public static SpeedTracker createMovingAverage(String name, int windowSeconds) {
        return new MovingAverageSpeedTrackerWrapper(name, windowSeconds);
    }

    /**
     * The private constructor means only the two nested wrappers can extend this class.
     */
    private SpeedTracker() {}

    public abstract void startTransfer(String key);
    public abstract void updateBytes(String key, long byteCount);
    public abstract void stopTransfer(String key, long byteCount, boolean success);
    public abstract long averageSpeed(boolean cleanup);
    @Override public abstract void close();

    private static final class TransferSpeedTrackerWrapper extends SpeedTracker {
        private final TransferSpeedTracker transferTracker;

        private TransferSpeedTrackerWrapper(String name, boolean logEnabled) {
            this.transferTracker = new TransferSpeedTracker(name, logEnabled);
        }

        @Override
        public void startTransfer(String key) {
            transferTracker.startTransfer(key);
        }

        @Override
        public void updateBytes(String key, long byteCount) {
            // Bytes are only counted when the transfer stops.
        }

        @Override
        public void stopTransfer(String key, long byteCount, boolean success) {
            // success is passed as TransferSpeedTracker's terminated flag: true records the bytes
            // and a speed sample, false discards the transfer.
            transferTracker.stopTransfer(key, byteCount, success);
        }

        @Override
        public long averageSpeed(boolean cleanup) {
            // The cast truncates the fractional speed.
            return (long)transferTracker.computeSpeed(cleanup);
        }

        @Override
        public void close() {
            transferTracker.close();
        }
    }

    private static final class MovingAverageSpeedTrackerWrapper extends SpeedTracker {
        private final MovingAverageSpeedTracker movingTracker;

        private MovingAverageSpeedTrackerWrapper(String name, int windowSeconds) {
            this.movingTracker = new MovingAverageSpeedTracker(name, windowSeconds);
        }

        @Override
        public void startTransfer(String key) {
            movingTracker.startTransfer(key);
        }

        @Override
        public void updateBytes(String key, long byteCount) {
            // Bytes for keys not started, or already stopped, are dropped by addBytes.
            movingTracker.addBytes(key, byteCount);
        }

        /**
         * byteCount and success are ignored because bytes were already counted through
         * updateBytes.
         */
        @Override
        public void stopTransfer(String key, long byteCount, boolean success) {
            movingTracker.endTransfer(key);
        }

        /**
         * cleanup has no effect here; the cast truncates.
         */
        @Override
        public long averageSpeed(boolean cleanup) {
            return (long)movingTracker.getAverageSpeed();
        }

        @Override
        public void close() {
            movingTracker.close();
        }
    }
}
