/*
 * Loads an object's metadata node by id and passes it, together with the permission entry, to
 * ImmutabilityEnforcer, returning a SET_IMMUTABILITY result.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.immutability.ImmutabilityEnforcer;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

/**
 * Applies the immutability setting from objectPermissionEntry to the object's metadata node.
 */
public class SetImmutabilityOperation extends VolumeOperation {

    private final ImmutabilityEnforcer immutabilityService;
    private final ObjectPermissionEntry objectPermissionEntry;

    public SetImmutabilityOperation(FileSystemCore fileSystemCore, ImmutabilityEnforcer immutabilityService, ObjectPermissionEntry objectPermissionEntry) {
        super(fileSystemCore);
        this.immutabilityService = immutabilityService;
        this.objectPermissionEntry = objectPermissionEntry;
    }

    @Override
    public OperationResult execute() throws OperationNotAllowedException, MetadataNotFoundException {
        // Any MetadataNotFoundException from this lookup propagates before immutability is
        // applied.
        FileNode md = getMetadata(objectPermissionEntry.getObjectId());

        try {
            immutabilityService.applyImmutability(md, objectPermissionEntry, false);
        } catch (DetailedException e) {
            // The checked DetailedException is rethrown as an unchecked IllegalStateException that
            // keeps its message and cause, since execute does not declare it.
            throw new IllegalStateException(e.getMessage(), e);
        }

        return new OperationResult(App2FAOperationEnum.SET_IMMUTABILITY);
    }
}
