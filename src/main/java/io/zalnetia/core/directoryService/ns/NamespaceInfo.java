package io.zalnetia.core.directoryService.ns;

import io.zalnetia.core.rocksdb.repository.metadata.NodeType;

/**
 * Identity of a namespace as its volume describes it: id, root name, the instance (writer)
 * index of this node, the deployment index used for inode allocation and the type of its root.
 */
public class NamespaceInfo {
    private final String id;
    private final String name;
    private final int instanceId;
    private final int deploymentIndex;
    private final int maxDeploymentIndex;
    private final NodeType nodeType;

    public NamespaceInfo(String id, String name, int instanceId, int deploymentIndex, int maxDeploymentIndex, NodeType nodeType) {
        this.id = id;
        this.name = name;
        this.instanceId = instanceId;
        this.deploymentIndex = deploymentIndex;
        this.maxDeploymentIndex = maxDeploymentIndex;
        this.nodeType = nodeType;
    }

    public String getId() {
        return id;
    }

    public String getNamespaceId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootName() {
        return name;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getDeploymentIndex() {
        return deploymentIndex;
    }

    public int getMaxDeploymentIndex() {
        return maxDeploymentIndex;
    }

    public NodeType getNodeType() {
        return nodeType;
    }
}
