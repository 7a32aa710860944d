package io.zalnetia.core.directoryService.queue;

import io.zalnetia.core.directoryService.DirectoryNamespace;

/**
 * Holds an operation on the given directory path.
 */
public class DirectoryUpdate {
	private UpdateOp op;
	private DirectoryNamespace namespace;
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
	 * A set namespace's id overrides the stored path; UpdateQueue deduplicates and locks by
	 * this value.
	 */
	public String getPath() {
		if (namespace != null) {
			return namespace.getNamespaceId();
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
	 * Only op and the namespace's id are compared; path, target and timestamp are ignored, so
	 * any two namespace-less updates with the same op are equal.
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
		if (namespace == null) {
			if (other.namespace != null)
				return false;
		} else if (!namespace.getNamespaceId().equals(other.namespace.getNamespaceId()))
			return false;
		if (op != other.op)
			return false;
		return true;
	}

	
}
