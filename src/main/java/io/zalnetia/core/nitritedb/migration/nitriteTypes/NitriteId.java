/*
 * Immutable id holding a long and its decimal string; equality, hashing and ordering use only the
 * long. createNewId draws from one static snowflake generator that packs milliseconds since a
 * fixed epoch, a 10-bit node id and a 12-bit per-millisecond sequence into the long. The
 * generator's synchronized getId is the only code that changes its timestamp and sequence, and it
 * waits out a clock that steps back or a sequence used up within one millisecond.
 */
package io.zalnetia.core.nitritedb.migration.nitriteTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;

@SuppressFBWarnings(
        value = "PREDICTABLE_RANDOM",
        justification = "Snowflake node id only needs to differ between machines; ids are not secrets")
public final class NitriteId implements Comparable<NitriteId> {

    public static final String ORIGINAL_CLASS_NAME = "org.dizitart.no2.collection.NitriteId";

    private static final NitriteSnowflakeIDGenerator ID_GENERATOR =
            new NitriteSnowflakeIDGenerator();

    private final String stringID;
    private final long longID;

    public static NitriteId createNewId() {
        return new NitriteId(ID_GENERATOR.getId());
    }

    /**
     * The string is kept as given while comparison uses the parsed long, so ids built from "+7"
     * and "7" are equal but their asString values differ; non-numeric or out-of-range text throws
     * NumberFormatException.
     */
    public NitriteId(String stringId) {
        stringID = Objects.requireNonNull(stringId);
        longID = Long.parseLong(stringId);
    }

    private NitriteId(long longID) {
        stringID = Long.toString(longID);
        this.longID = longID;
    }

    public String asString() {
        return stringID;
    }

    public long asLong() {
        return longID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(longID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NitriteId id && longID == id.longID;
    }

    @Override
    public int compareTo(NitriteId id) {
        return Long.compare(longID, id.longID);
    }

    @Override
    public String toString() {
        return "[" + stringID + "]NO\u2082"; // NO2
    }

    /**
     * Snowflake id generator
     * <p>Id composition:	 timestamp - nodeId/MacAddress - sequence
     * <p>42 bits - 10 bits - 12 bits
     *
     */
    private static final class NitriteSnowflakeIDGenerator {

        /**
         * Subtracted from the clock, so the top field counts milliseconds since this instant
         * rather than since the Unix epoch.
         */
        private static final long twepoch = 1288834974657L;

        private static final long nodeIdBits = 10L;
        private static final long maxNodeId = (1L << nodeIdBits) - 1L;
        private static final long sequenceBits = 12L;
        private static final long nodeIdShift = sequenceBits;
        private static final long timestampLeftShift = sequenceBits + nodeIdBits;
        /**
         * Equals 4095; masking the incremented sequence wraps 4095 back to 0.
         */
        private static final long sequenceMask = (1L << sequenceBits) - 1;

        private long nodeId;
        private volatile long lastTimestamp = -1L;
        private volatile long sequence = 0L;

        /**
         * Constructor of {@code NitriteSnowflakeIDGenerator}
         */
        NitriteSnowflakeIDGenerator() {
            try {
                nodeId = getNodeId();
            } catch (SocketException | NoSuchElementException | NullPointerException e) {
                Loggers.systemLogger.warn("SNOWFLAKE: could not determine machine address; using random node id");
                // nextInt(1023) gives 0..1022, so the fallback node id is 1..1023 and never 0.
                nodeId = new Random().nextInt((int) maxNodeId) + 1;
            }

            if (nodeId > maxNodeId) {
                Loggers.systemLogger.warn("SNOWFLAKE: nodeId > maxNodeId; using random node id");
                nodeId = new Random().nextInt((int) maxNodeId) + 1;
            }
            Loggers.systemLogger.debug("SNOWFLAKE: initialised with node id {}", nodeId);
        }

        /**
         * Generates a unique id.
         *
         * @return the id.
         */
        public synchronized long getId() {
            long timestamp = System.currentTimeMillis();
            // After a backwards step, sleeps out the gap and then takes the larger of the new
            // reading and lastTimestamp, so the timestamp never drops below the previous one; an
            // interrupt cuts the sleep short but restores the thread's interrupt flag.
            if (timestamp < lastTimestamp) {
                Loggers.systemLogger.warn("SNOWFLAKE: Clock moved backwards. Refusing to generate id for {} " +
                                "milliseconds.",
                        (lastTimestamp - timestamp));
                try {
                    Thread.sleep(lastTimestamp - timestamp);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
            }

            // Calls 2 through 4096 within one millisecond get sequences 1..4095; the 4097th wraps
            // to 0 and spins until the clock advances, so that id takes the next millisecond.
            if (lastTimestamp == timestamp) {
                sequence = (sequence + 1) & sequenceMask;
                if (sequence == 0) {
                    timestamp = tillNextMillis(lastTimestamp);
                }
            } else {
                sequence = 0L;
            }

            lastTimestamp = timestamp;

            // Example: 5 ms after the epoch, node 3, sequence 2 gives (5 << 22) | (3 << 12) | 2 =
            // 20983810.
            long id = ((timestamp - twepoch) << timestampLeftShift)
                    | (nodeId << nodeIdShift)
                    | sequence;

            // A negative id, from 2^41 or more elapsed milliseconds or a clock before the epoch,
            // is only logged and still returned.
            if (id < 0) {
                Loggers.systemLogger.warn("SNOWFLAKE: Id is smaller than 0: {}", id);
            }
            return id;
        }

        private long getNodeId() throws SocketException {
            NetworkInterface ni = null;
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();
                // Picks the first non-loopback interface reporting a hardware address; a
                // SocketException, or no such interface, sends the constructor to its random
                // fallback.
                if (!anInterface.isLoopback() && anInterface.getHardwareAddress() != null) {
                    ni = anInterface;
                    break;
                }
            }

            if (ni != null) {
                byte[] hardwareAddress = ni.getHardwareAddress();
                byte b = (byte) (new Random().nextInt() & 0xFF);
                // Random byte in bits 8-15 and last address byte in bits 0-7, then >> 6 keeps 10
                // bits, 0..1023: random 0x12 with byte 0x34 gives 0x1234 = 4660, and 4660 >> 6 =
                // 72.
                long mac48 = ((0xFFL & b) << 8) | (0xFFL & hardwareAddress[hardwareAddress.length - 1]);
                return mac48 >> 6;
            }

            throw new NoSuchElementException("no network interface found");
        }

        private long tillNextMillis(long lastTimestamp) {
            long timestamp = System.currentTimeMillis();
            while (timestamp <= lastTimestamp) {
                timestamp = System.currentTimeMillis();
            }
            return timestamp;
        }
    }
}
