/*
 * Adapts the Jerasure backend, in two format versions, and the Cauchy256 backend to the EC
 * interface, each as a stateless singleton. Each encode and decode forwards to the backend's
 * static method, rethrows that operation's own exception type unchanged and wraps any other
 * exception in it. Both adaptors share one recovery-data allocator in a nested holder, built on
 * first use from a system property; encode hands it to the backend, while decode does not use it.
 */
package io.zalnetia.objectStorage.ec;

import io.zalnetia.objectStorage.ec.cauchy.Cauchy256;
import io.zalnetia.objectStorage.ec.cauchy.GF256;
import io.zalnetia.objectStorage.ec.jerasure.Jerasure;
import io.zalnetia.objectStorage.ec.jerasure.JerasureParamsV0;
import io.zalnetia.objectStorage.ec.jerasure.JerasureParamsV1;
import io.zalnetia.objectStorage.ec.util.PooledBytesAllocator;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.List;
import java.util.Objects;

final class ECAdaptors {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, used when the property is absent or not a valid
     * integer.
     */
    static final int DEFAULT_RECOVERY_POOL_MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Read once, when the allocator is built; a value of zero or less turns pooling off, and later
     * changes to the property have no effect.
     */
    static final String RECOVERY_POOL_MAX_BYTES_PROPERTY = "zalnetia.ec_recovery_data_pool_max_bytes_capacity";

    static final class JerasureAdaptor implements EC {
        static final JerasureAdaptor INSTANCE_V0 = new JerasureAdaptor(Jerasure.Version.V0);
        static final JerasureAdaptor INSTANCE_V1 = new JerasureAdaptor(Jerasure.Version.V1);

        private final Jerasure.Version version;

        private JerasureAdaptor(Jerasure.Version version) {
            this.version = Objects.requireNonNull(version);
        }

        @Override
        public Version getVersion() {
            return version.ecVersion();
        }

        @Override
        public EncodingResult encode(byte[] input, Configuration configuration) throws UnsuccessfulEncodeException {
            try {
                return Jerasure.encode(input, configuration, version, RecoveryDataAllocatorHolder.ALLOCATOR);
            } catch (UnsuccessfulEncodeException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsuccessfulEncodeException(e);
            }
        }

        @Override
        public byte[] decode(Block[] blocks) throws UnsuccessfulDecodeException {
            try {
                return Jerasure.decode(blocks, version);
            } catch (UnsuccessfulDecodeException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsuccessfulDecodeException(e);
            }
        }

        @Override
        public byte[] decode(List<Block> blocks) throws UnsuccessfulDecodeException {
            try {
                return Jerasure.decode(blocks, version);
            } catch (UnsuccessfulDecodeException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsuccessfulDecodeException(e);
            }
        }

        @Override
        public BlockParameters createDummyParameters() {
            // The enum switch has no default, so a new Jerasure.Version constant fails compilation
            // until a case is added here and in deserializeParameters.
            return switch (version) {
                case V0 -> new JerasureParamsV0(0, 0, 0, 0);
                case V1 -> new JerasureParamsV1(0, 0, 0, 0, 0);
            };
        }

        @Override
        public BlockParameters deserializeParameters(ObjectInput input) throws IOException {
            // The reader is chosen by this adaptor's version, not by anything in the stream, so
            // the caller must use the adaptor that matches the stored format.
            final BlockParameters result = switch (version) {
                case V0 -> JerasureParamsV0.readFrom(input);
                case V1 -> JerasureParamsV1.readFrom(input);
            };
            return result;
        }

        @Override
        public boolean isUsingPooledData() {
            // Reports on the shared allocator, so both adaptors answer alike; the first call here
            // or to encode creates it.
            return RecoveryDataAllocatorHolder.ALLOCATOR.isUsingPooledData();
        }
    }

    static final class CauchyAdaptor implements EC {
        static final CauchyAdaptor INSTANCE = new CauchyAdaptor();

        private CauchyAdaptor() {
            Class<?> fieldClass = GF256.class;
        }

        @Override
        public Version getVersion() {
            return Version.CAUCHY;
        }

        @Override
        public EncodingResult encode(byte[] input, Configuration configuration) throws UnsuccessfulEncodeException {
            try {
                return Cauchy256.encode(input, configuration, RecoveryDataAllocatorHolder.ALLOCATOR);
            } catch (UnsuccessfulEncodeException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsuccessfulEncodeException(e);
            }
        }

        @Override
        public byte[] decode(Block[] blocks) throws UnsuccessfulDecodeException {
            try {
                return Cauchy256.decode(blocks);
            } catch (UnsuccessfulDecodeException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsuccessfulDecodeException(e);
            }
        }

        @Override
        public byte[] decode(List<Block> blocks) throws UnsuccessfulDecodeException {
            try {
                return Cauchy256.decode(blocks);
            } catch (UnsuccessfulDecodeException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsuccessfulDecodeException(e);
            }
        }

        @Override
        public BlockParameters createDummyParameters() {
            return new Cauchy256.Parameters(0, 0, 0, 0);
        }

        @Override
        public BlockParameters deserializeParameters(ObjectInput input) throws IOException {
            return Cauchy256.Parameters.readFrom(input);
        }

        @Override
        public boolean isUsingPooledData() {
            return RecoveryDataAllocatorHolder.ALLOCATOR.isUsingPooledData();
        }
    }

    private ECAdaptors() {
    }

    /**
     * The JVM initializes this class once, on first access to ALLOCATOR, under its
     * class-initialization lock, so the allocator is built lazily and only once even across
     * threads.
     */
    private static final class RecoveryDataAllocatorHolder {
        static final PooledBytesAllocator ALLOCATOR = initRecoveryDataAllocator();

        private static PooledBytesAllocator initRecoveryDataAllocator() {
            int max = Integer.getInteger(RECOVERY_POOL_MAX_BYTES_PROPERTY, DEFAULT_RECOVERY_POOL_MAX_BYTES);
            // Example: setting the property to 0 gives an unpooled allocator, while leaving it
            // unset gives a pool capped at 16,777,216 bytes.
            return max > 0 ? PooledBytesAllocator.pooled(max) : PooledBytesAllocator.unpooled();
        }
    }
}
