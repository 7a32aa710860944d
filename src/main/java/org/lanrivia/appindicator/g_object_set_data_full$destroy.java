/*
 * Bridges a one-argument native callback that takes a pointer: allocate wraps a Java
 * implementation as an upcall stub that native code can call, and ofAddress wraps a native
 * function address as a Java instance.
 */
package org.lanrivia.appindicator;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public interface g_object_set_data_full$destroy {

    void apply(java.lang.foreign.MemorySegment data);
    static MemorySegment allocate(org.lanrivia.appindicator.g_object_set_data_full$destroy fi, Arena scope) {
        return RuntimeHelper.upcallStub(constants$0.const$5, fi, constants$0.const$0, scope);
    }

    static org.lanrivia.appindicator.g_object_set_data_full$destroy ofAddress(MemorySegment addr, Arena arena) {
        MemorySegment symbol = addr.reinterpret(arena,null);
        return (MemorySegment data) -> {
            try {
                constants$1.const$0.invokeExact(symbol, data);
            } catch (Throwable ex) {
                // Any Throwable from the native call is rethrown as AssertionError.
                throw new AssertionError("should not reach here", ex);
            }
        };
    }
}
