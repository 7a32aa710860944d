/*
 * Loads the metadata for one path and passes it to the immutability enforcer with
 * CHECK_PERMISSION. A missing path, or whatever enforcePermission throws, propagates out of
 * execute. Otherwise a REMOVE_IMMUTABILITY result is returned.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.immutability.CheckObjectPermission;
import io.zalnetia.core.general.immutability.ImmutabilityEnforcer;

/**
 * A command to remove immutability from the metadata
 */
public class RemoveImmutability extends VolumeOperation {

    private final ImmutabilityEnforcer immutabilityService;
    private final String path;

    public RemoveImmutability(FileSystemCore core, ImmutabilityEnforcer immutabilityService, String path) {
        super(core);
        this.immutabilityService = immutabilityService;
        this.path = path;
    }

    @Override
    public OperationResult execute() throws OperationNotAllowedException, MetadataNotFoundException {
        var metadata = getMetadata(path);
        this.immutabilityService.enforcePermission(metadata, CheckObjectPermission.CHECK_PERMISSION);
        return new OperationResult(App2FAOperationEnum.REMOVE_IMMUTABILITY);
    }

}
