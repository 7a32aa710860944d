package io.zalnetia.core.general.volumes;

import io.zalnetia.RsaCrypto;
import io.zalnetia.client.model.Volume;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * The public keys allowed to sign a volume's metadata: this node's own key and the users' keys the
 * volume lists. The keys a download verifies with are the same: the metadata this node wrote
 * itself is signed with its own key.
 */
public final class SignerSet {
	private final Map<String, PublicKey> signerKeys;
	private final Map<String, PublicKey> remoteSigners;

	private SignerSet(Map<String, PublicKey> signerKeys, Map<String, PublicKey> remoteSigners) {
		this.signerKeys = signerKeys;
		this.remoteSigners = remoteSigners;
	}

	/**
	 * A key that cannot be decoded is left out.
	 */
	public static SignerSet create(Volume volume, String ownNodeId, PublicKey ownKey) {
		Map<String, PublicKey> remote = new HashMap<>();
		if (volume.getUsersKpus() != null) {
			volume.getUsersKpus().forEach((nodeId, encoded) -> {
				if (!nodeId.equals(ownNodeId) && encoded != null) {
					PublicKey key = RsaCrypto.parsePublicKey(encoded);
					if (key != null) {
						remote.put(nodeId, key);
					}
				}
			});
		}
		Map<String, PublicKey> all = new HashMap<>(remote);
		all.put(ownNodeId, ownKey);
		return new SignerSet(Map.copyOf(all), Map.copyOf(all));
	}

	public Map<String, PublicKey> getSignerKeys() {
		return signerKeys;
	}

	public Map<String, PublicKey> getRemoteSigners() {
		return remoteSigners;
	}
}
