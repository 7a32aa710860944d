/*
 * Adapts NodeMetadata to a MergeOperatorAdapter whose operands are MetadataDBOperand values.
 * combine folds two operands into one through MetadataDBOperand.merge, with the later operand
 * second. applyOperand then applies an operand to an existing node through applyTo, with the
 * directory namespace passed along.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import io.zalnetia.MergeOperatorAdapter;
import io.zalnetia.StoreSchema;
import io.zalnetia.core.directoryService.DirectoryNamespace;

import java.util.Objects;

public class NodeMetadataMerge extends MergeOperatorAdapter<NodeMetadata, MetadataDBOperand> {

	private final DirectoryNamespace directoryService;
	
	public NodeMetadataMerge(DirectoryNamespace directoryService, StoreSchema<?, NodeMetadata, MetadataDBOperand> schema) {
		super(schema);
		// Fails at construction when no directory namespace is given, not on the first merge.
		this.directoryService = Objects.requireNonNull(directoryService);
	}


	@Override
	public String name() {
		return "nodeMetadataMerge";
	}


	protected MetadataDBOperand merge(MetadataDBOperand op1, MetadataDBOperand op2) {
		return MetadataDBOperand.merge(op1, op2);
	}


	protected NodeMetadata mergeNode(MetadataDBOperand operand, NodeMetadata oldNode) {
		// Changes oldNode in place and returns that same instance; no copy is made.
		operand.applyTo(oldNode, directoryService);
		return oldNode;
	}


	@Override
	protected NodeMetadata applyOperand(MetadataDBOperand operand, NodeMetadata oldNode) {
		return mergeNode(operand, oldNode);
	}


	// The adapter passes the operands in list order, so op2 is the later one and overrides op1.
	@Override
	protected MetadataDBOperand combine(MetadataDBOperand op1, MetadataDBOperand op2) {
		return merge(op1, op2);
	}

}
