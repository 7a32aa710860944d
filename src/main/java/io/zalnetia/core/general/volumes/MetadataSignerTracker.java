package io.zalnetia.core.general.volumes;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks, per volume, the node ids that signed its metadata and whether writes wait for a session
 * refetch because the metadata named a signer this node did not know yet. An unknown signer is
 * pending until the session info has been fetched again after the mark; still unknown after that,
 * it is untrusted.
 */
public class MetadataSignerTracker {

	public enum UnknownSignerStatus {
		PENDING,
		UNTRUSTED
	}

	private final Map<String, Set<String>> signersByVolume = new ConcurrentHashMap<>();
	private final Map<String, Long> pendingSince = new ConcurrentHashMap<>();
	private volatile long requestedAtNanos = Long.MIN_VALUE;

	/**
	 * The data is not read: the decision rests only on when the volume was marked pending.
	 */
	public UnknownSignerStatus resolveUnknownSigner(String volumeId, byte[] data) {
		Long markedAt = pendingSince.get(volumeId);
		return markedAt != null && requestedAtNanos >= markedAt ? UnknownSignerStatus.UNTRUSTED : UnknownSignerStatus.PENDING;
	}

	/**
	 * Keeps the first mark, so later downloads do not push it past the next session fetch.
	 */
	public void markPending(String volumeId) {
		pendingSince.putIfAbsent(volumeId, System.nanoTime());
	}

	public void clearPending(String volumeId) {
		pendingSince.remove(volumeId);
	}

	public boolean isPending(String volumeId) {
		return pendingSince.containsKey(volumeId);
	}

	public void setSigners(String volumeId, Set<String> nodeIds) {
		signersByVolume.put(volumeId, Set.copyOf(nodeIds));
	}

	/**
	 * The System.nanoTime at which the session info now in use was requested.
	 */
	public void setRequestedAtNanos(long requestedAtNanos) {
		this.requestedAtNanos = requestedAtNanos;
	}

	/**
	 * True for a pending volume whose session info was requested after it was marked, so its
	 * metadata should be read again with the new signers.
	 */
	public boolean needsSync(String volumeId) {
		Long markedAt = pendingSince.get(volumeId);
		return markedAt != null && requestedAtNanos >= markedAt;
	}

	/**
	 * False while the volume is pending, or when a node that signed its metadata is not among the
	 * given node ids.
	 */
	public boolean hasAllSigners(String volumeId, Set<String> nodeIds) {
		if (pendingSince.containsKey(volumeId)) {
			return false;
		}
		return nodeIds.containsAll(signersByVolume.getOrDefault(volumeId, Set.of()));
	}

	public void removeVolume(String volumeId) {
		signersByVolume.remove(volumeId);
		pendingSince.remove(volumeId);
	}
}
