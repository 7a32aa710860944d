/*
 * Static helpers that look up a session's private nodes and build front-end models from them.
 * findOnPremNode picks the ON_PREM entry with the given id. buildPrivateNode reads the node's
 * configuration to derive its state and connection fields, then chooses the S3 or SMB model from
 * the platform node's protocol. An unknown id or unsupported protocol becomes a 400 ApiError.
 */
package io.zalnetia;

import io.zalnetia.client.model.OnPremNode;
import io.zalnetia.client.model.VolumeNodeType;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.FeOnPremNodeProtocol;
import io.zalnetia.common.model.privateNode.FePrivateNode;
import io.zalnetia.common.model.privateNode.FePrivateNodeState;
import io.zalnetia.common.model.privateNode.S3PrivateNode;
import io.zalnetia.common.model.privateNode.SmbPrivateNode;
import io.zalnetia.core.general.onPrem.proxy.OnPremProxySettings;
import io.zalnetia.objectStorage.HttpProtocol;

/**
 * Access to private nodes.
 */
public class PrivateNodes {

	/**
	 * Finds and returns on-prem private node or throws 400 error if not found.
	 */
	public static OnPremNode findOnPremNode(ZalnetiaSession session, String privateNodeId) {
		var type = VolumeNodeType.ON_PREM;
		// Both id and type must match; if several entries match, findAny may return any one of
		// them.
		var matching = session.listPrivateNodes().stream()
				.filter(n -> n.getNodeId().equals(privateNodeId) && VolumeNodeType.fromValue(n.getType()) == type)
				.findAny().orElse(null);
		if (matching == null) {
			throw ApiError.newSimpleException(400, "Private node id not found '%s'", privateNodeId);
		}
		return matching;
	}

	/**
	 * Builds and returns private node instance or throws 400 error if the protocol is unknown.
	 */
	public static FePrivateNode buildPrivateNode(ZalnetiaSession session, String nodeId) {
		var node = session.getPrivateNode(nodeId);

		// derive private node state
		var connTest = node.getConfiguration();

		// No configuration means PENDING, an active configuration means OK, and an inactive one
		// means ERROR.
		var state = FePrivateNodeState.PENDING;
		if (connTest != null) {
			state = connTest.isActive() ? FePrivateNodeState.OK : FePrivateNodeState.ERROR;
		}

		String errorLog = null;
		if (state == FePrivateNodeState.ERROR) {
			// The error text is fetched only in the ERROR state and stays null otherwise.
			errorLog = session.getPrivateNodeAddress(nodeId);
		}
		var protocol = FeOnPremNodeProtocol.fromValue(node.getPlatformNode().getProtocol());
		// A protocol value that fromValue cannot map fails here, before the switch.
		if (protocol == null) {
			throw ApiError.newSimpleException(400, "Bad value '%s'", node.getPlatformNode().getProtocol());
		}
		switch (protocol) {
			case S3:
				if (connTest != null) {
					return new S3PrivateNode(nodeId, node.getPlatformNode().getName(), state, errorLog,
					connTest.getEndpoint(), connTest.getDomain(), connTest.getLocation(),
					connTest.getAccessKey(), connTest.getProtocol() == HttpProtocol.HTTPS,
					connTest.isPathStyleEnabled(), connTest.isChunkedUploadEnabled(), usesGlobalProxy(session, nodeId));
				}
				// Without a configuration, the connection fields are null and the four flags in
				// the positions used above become false, true, false, false.
				return new S3PrivateNode(nodeId, node.getPlatformNode().getName(), state, errorLog, null, null, null, null,
						false, true, false, false);
			case SMB:
				if (connTest != null) {
					return new SmbPrivateNode(nodeId, node.getPlatformNode().getName(), state, errorLog,
						connTest.getEndpoint(), connTest.getDomain(), connTest.getLocation(),
						connTest.getAccessKey());
				}
				return new SmbPrivateNode(nodeId, node.getPlatformNode().getName(), state, errorLog, null, null, null,
						null);
		}

		// Reached for any parsed protocol other than S3 or SMB.
		throw ApiError.newSimpleException(400, "Bad value '%s'", node.getPlatformNode().getProtocol());
	}

	private static boolean usesGlobalProxy(ZalnetiaSession session, String nodeId) {
		// True only when the node's proxy settings type is USE_GLOBAL.
		return session.getOnPremProxySettings(nodeId).getType() == OnPremProxySettings.Type.USE_GLOBAL;
	}
}
