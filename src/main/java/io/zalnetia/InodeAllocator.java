package io.zalnetia;

import io.zalnetia.core.directoryService.ns.NamespaceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Allocates and reserves inodes, keeping high-water marks so that allocated inodes never go backwards.
 */
public final class InodeAllocator {

    /** The v1 ischeme's maximum payload, computed at class initialization. */
    private static final long V1_MAX_INODE =
            new DeploymentInodeScheme(0, 8191).getMaxInode();

    /**
     * Detect inodes whose raw value exceeds the deployment-scheme (v1) maximum payload
     * ({@link DeploymentInodeScheme#getMaxInode()}).
     */
    public static boolean isBeyondV1Range(long inode) {
        // V1_MAX_INODE is 2^49 - 1, because deployment index 0 out of a highest index of 8191
        // leaves 49 payload bits.
        return inode > V1_MAX_INODE;
    }

    /**
     * Active ischeme. Set by {@link #initialize}; volatile for safe reads without additional locking.
     */
    private volatile InodeScheme currentScheme = null;

    /** All ischemes accepted during reservation. */
    private volatile List<InodeScheme> schemes = null;

    /** Contiguous high-water mark. */
    private final AtomicLong highWaterMark = new AtomicLong(0);

    /**
     * Secondary high-water mark. {@code null} until the first optional inode is recorded.
     */
    private final AtomicReference<AtomicLong> optionalHighWaterMark = new AtomicReference<>();

    /**
     * Initialize the allocator for the given namespace. Stores the active {@link DeploymentInodeScheme} plus the list
     * {@code [DeploymentInodeScheme, LegacyInodeScheme]}.
     */
    public void initialize(NamespaceInfo nsInfo) {
        DeploymentInodeScheme deployment = DeploymentInodeScheme.create(nsInfo);
        List<InodeScheme> candidates = new ArrayList<>();
        // Order matters: reserveInode tries the deployment scheme first and stops at the first
        // scheme that decodes.
        candidates.add(deployment);
        candidates.add(LegacyInodeScheme.create(nsInfo));
        this.currentScheme = deployment;
        this.schemes = List.copyOf(candidates);
    }

    /**
     * Raise the high-water mark to {@code maxInode}, and the optional high-water mark to {@code maxOptionalInode} if
     * given.
     */
    public void recordHighWaterMark(long maxInode, Long maxOptionalInode) {
        // Only raises, never lowers; recording an older mark has no effect.
        highWaterMark.updateAndGet(c -> Math.max(c, maxInode));
        if (maxOptionalInode != null) {
            // Created on first use, starting at 0; from then on allocation advances this counter
            // instead of the contiguous one.
            optionalHighWaterMark.updateAndGet(opt -> Objects.requireNonNullElseGet(opt, () -> new AtomicLong(0)))
                    .updateAndGet(c -> Math.max(c, maxOptionalInode));
        }
    }

    /** Current contiguous high-water mark. */
    public long getHighWaterMark() {
        return highWaterMark.get();
    }

    /**
     * Current optional high-water mark. Returns {@code null} if none has been recorded yet.
     */
    public Long getOptionalHighWaterMark() {
        AtomicLong opt = optionalHighWaterMark.get();
        return opt == null ? null : opt.get();
    }

    /**
     * Allocate a new unique inode. Uses a single atomic
     * {@link AtomicLong#getAndUpdate(java.util.function.LongUnaryOperator) getAndUpdate} on the active high-water mark
     * so concurrent callers never get the same payload.
     */
    public long allocateInode() throws GenericRuntimeException {
        final InodeScheme scheme = requireScheme();
        final AtomicLong activeCounter = activeCounter();
        // Returns the value before the increment, so each payload handed out is unique and the
        // counter ends one past it.
        final long payload = activeCounter.getAndUpdate(current -> {
            // A current value equal to getMaxInode() is still handed out; the next call throws.
            // The lambda may rerun under contention, so it must not have side effects.
            if (current > scheme.getMaxInode()) {
                // The scheme has no payloads left.
                throw new GenericRuntimeException();
            }
            return Math.addExact(current, 1L);
        });
        // If the update throws, the counter is unchanged.
        return scheme.encode(payload);
    }

    /**
     * Reserve a specific inode. Uses atomic updates to ensure the high-water mark never moves backwards.
     */
    public void reserveInode(long inode) throws GenericRuntimeException {
        // An inode that no scheme decodes is ignored.
        final long payload = InodeMapper.toStorageInode(inode);
        // The first scheme that decodes the inode handles it.
        for (InodeScheme s : requireSchemes()) {
            OptionalLong maybePayload = s.decode(payload);
            if (!maybePayload.isPresent()) {
                continue;
            }
            long value = maybePayload.getAsLong();
            final InodeScheme scheme = s;
            if (s instanceof LegacyInodeScheme) {
                // Legacy inodes raise the contiguous mark even when the optional mark is the
                // active counter.
                this.highWaterMark.getAndUpdate(current -> {
                    // Example: reserving 7 with the mark at 5 sets it to 8; reserving 3 leaves it
                    // at 5.
                    if (value >= current) {
                        // New max inode — store.
                        return Math.addExact(value, 1L);
                    }
                    // Old inode — ignore.
                    return current;
                });
            } else {
                // Range is checked before touching the counter, so an out-of-range value leaves
                // the counter unchanged.
                if (value > scheme.getMaxInode()) {
                    throw new GenericRuntimeException();
                }

                this.activeCounter().getAndUpdate(current -> {
                    if (current > scheme.getMaxInode()) {
                        throw new GenericRuntimeException();
                    }

                    if (value >= current) {
                        return Math.addExact(value, 1L);
                    } else {
                        return current;
                    }
                });
            }
            break;
        }
    }

    /**
     * Return the active scheme installed by {@link #initialize}; throws if not yet initialized.
     */
    private InodeScheme requireScheme() {
        InodeScheme s = this.currentScheme;
        if (s == null) {
            throw new IllegalStateException("InodeFactory is not initialized yet!");
        }
        return s;
    }

    private List<InodeScheme> requireSchemes() {
        List<InodeScheme> s = this.schemes;
        if (s == null) {
            throw new IllegalArgumentException("InodeFactory is not initialized yet!");
        }
        return s;
    }

    /** Counter used for v1 inodes — the optional high-water mark once one was recorded, else the contiguous one. */
    private AtomicLong activeCounter() {
        return Objects.requireNonNullElse(optionalHighWaterMark.get(), highWaterMark);
    }

}
