package org.lanrivia.appindicator;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public interface GCallback {

    void apply();
    /**
     * The native stub for fi is callable only while scope stays open.
     */
    static MemorySegment allocate(org.lanrivia.appindicator.GCallback fi, Arena scope) {
        return RuntimeHelper.upcallStub(constants$0.const$2, fi, constants$0.const$1, scope);
    }
}
