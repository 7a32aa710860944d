/*
 * Starts a rollback of one volume to a given date by passing a stage-six object with the volume's
 * namespace id to session.loadPreferences, after checking that the volume exists and keeps trash.
 */
package io.zalnetia;

import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.VolumeRollback;
import io.zalnetia.core.general.exceptions.PathAmbiguousException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;

public class VolumeRollbackService {
    public static ErrorDetails rollbackVolume(ZalnetiaSession session, VolumeRollback volumeRollback) {
        var volume = session.getVolumeNode(volumeRollback.getVolumeId());

        // An unknown volume id gives 404 here, while the port settings path uses 400 for the same
        // case.
        if (volume == null)
            throw ApiError.newSimpleException(404, "Volume id not found '%s'", volumeRollback.getVolumeId());

        try {
            var trashRetain = volume.getTrashConf();
            // A missing trash configuration or a retention of zero or fewer days rejects the
            // rollback with 400 before loadPreferences is called.
            if (trashRetain == null || trashRetain.getDays() <= 0) {
                throw ApiError.newSimpleException(400,
                        "Cannot perform rollback because the trash retain policy is disabled on this volume");
            }
            return session.loadPreferences(new UserActionProgressStageSix(
                    volume.getNamespaceId(),
                    volumeRollback.getRollbackDate()));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        } catch (PathAmbiguousException e) { // should not happen
            throw new IllegalStateException("Unexpected exception during rollback", e);
        }
    }
}
