package io.zalnetia;

import io.zalnetia.common.model.events.MountVolumeEvent;
import io.zalnetia.common.model.events.ServerEventMountPhase;

/**
 * Publishes each phase of mounting the volumes to every client as a MountVolumeEvent: START, one
 * MOUNT per mounted volume, then SUCCESS or FAILURE.
 */
class MountPhaseEmitter implements OperationObserver {
    private final BackendVerticle eventBus;

    MountPhaseEmitter(BackendVerticle eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void begin() {
        eventBus.publishToAllClients(new MountVolumeEvent(ServerEventMountPhase.START, null, null));
    }

    /**
     * VolumeManager reports each mounted volume with its name and id.
     */
    @Override
    public void onEvent(String name, String id) {
        eventBus.publishToAllClients(new MountVolumeEvent(ServerEventMountPhase.MOUNT, name, id));
    }

    @Override
    public void end() {
        eventBus.publishToAllClients(new MountVolumeEvent(ServerEventMountPhase.SUCCESS, null, null));
    }

    @Override
    public void abort() {
        eventBus.publishToAllClients(new MountVolumeEvent(ServerEventMountPhase.FAILURE, null, null));
    }
}
