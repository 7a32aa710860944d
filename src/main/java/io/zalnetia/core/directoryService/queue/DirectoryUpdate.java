package io.zalnetia.core.directoryService.queue;

import io.zalnetia.core.directoryService.DirectoryNamespace;

/**
 * Holds an operation on the given directory path.
 */
public class DirectoryUpdate {
	private UpdateOp op;
	private DirectoryNamespace node;
	private String path;
	private String target;
	private long timestamp;

	public DirectoryUpdate(UpdateOp op, String path) {
		this.op = op;
		this.path = path;
	}

	public DirectoryUpdate(UpdateOp op, String path, String target, long timestamp) {
		this.op = op;
		this.path = path;
		this.target = target;
		this.timestamp = timestamp;
	}

	/**
	 * @return the operation associated with this update
	 */
	public UpdateOp getOp() {
		return op;
	}

	public void setOp(UpdateOp op) {
		this.op = op;
	}
	
	/**
	 * A set node's namespace id overrides the stored path; UpdateQueue deduplicates and locks by
	 * this value.
	 */
	public String getPath() {
		if (node != null) {
			return node.getNamespaceId();
		} else {
			return path;
		}
	}

	/**
	 * @return the target
	 */
	public String getTarget(){
		return target;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Only op and the node's namespace id are compared; path, target and timestamp are ignored, so
	 * any two node-less updates with the same op are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DirectoryUpdate other = (DirectoryUpdate) obj;
		if (node == null) {
			if (other.node != null)
				return false;
		} else if (!node.getNamespaceId().equals(other.node.getNamespaceId()))
			return false;
		if (op != other.op)
			return false;
		return true;
	}

	
}
