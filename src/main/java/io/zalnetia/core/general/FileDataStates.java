/*
 * Immutable holder for an object's cached, transit and rehydration states; any of them may be
 * null, and instances are built through the Lombok builder.
 */
package io.zalnetia.core.general;

import io.zalnetia.common.model.object.FeObjectCachedState;
import io.zalnetia.common.model.object.FeObjectRehydrationState;
import io.zalnetia.common.model.object.FeObjectTransitState;

import lombok.Builder;

public final class FileDataStates {

    private final FeObjectCachedState cachedState;
    private final FeObjectTransitState transitState;
    private final FeObjectRehydrationState rehydrationState;

    /**
     * Lombok generates a builder whose setter methods carry the set prefix, such as
     * setCachedState; fields left unset stay null.
     */
    @Builder(setterPrefix = "set")
    FileDataStates(
            FeObjectCachedState cachedState,
            FeObjectTransitState transitState,
            FeObjectRehydrationState rehydrationState
    ) {
        this.cachedState = cachedState;
        this.transitState = transitState;
        this.rehydrationState = rehydrationState;
    }

    public FeObjectCachedState getCachedState() {
        return cachedState;
    }

    public FeObjectTransitState getTransitState() {
        return transitState;
    }

    public FeObjectRehydrationState getRehydrationState() {
        return rehydrationState;
    }
}
