/*
 * Permanently deletes the listed trash versions of one volume after checking that the volume is
 * editable. No progress entry is recorded, unlike the other trash deletions. The deletion service
 * is called directly inside execute, and the result type is TRASH_DELETE.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;

import java.util.List;

/**
 * A command to permanently delete versions from the Trash.
 */
public class DeleteTrashVersions extends VolumeOperation {

    private final String volumeId;
    private final DeletionService trashService;
    private final List<Integer> versions;

    public DeleteTrashVersions(
            FileSystemCore core,
            DeletionService trashService,
            String volumeId,
            List<Integer> versions) {
        super(core);
        this.trashService = trashService;
        this.volumeId = volumeId;
        this.versions = versions;
    }

    @Override
    public OperationResult execute() throws MetadataNotFoundException, OperationNotAllowedException {
        assertVolumeEditable(volumeId);
        this.trashService.permanentlyDeleteVersions(volumeId, versions);
        return new OperationResult(App2FAOperationEnum.TRASH_DELETE);
    }
}
