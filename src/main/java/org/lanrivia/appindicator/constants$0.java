package org.lanrivia.appindicator;

import java.lang.foreign.FunctionDescriptor;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;

final class constants$0 {

    // Suppresses default constructor, ensuring non-instantiability.
    private constants$0() {}
    static final FunctionDescriptor const$0 = FunctionDescriptor.ofVoid(ADDRESS);
    static final FunctionDescriptor const$1 = FunctionDescriptor.ofVoid();
    static final MethodHandle const$2 = RuntimeHelper.upcallHandle(GCallback.class, "apply", constants$0.const$1);
    static final FunctionDescriptor const$3 = FunctionDescriptor.ofVoid(ADDRESS, ADDRESS);
    static final MethodHandle const$4 = RuntimeHelper.downcallHandle("gtk_init", constants$0.const$3);
    static final MethodHandle const$5 = RuntimeHelper.upcallHandle(g_object_set_data_full$destroy.class, "apply", constants$0.const$0);
}
