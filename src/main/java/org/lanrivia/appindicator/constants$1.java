package org.lanrivia.appindicator;

import java.lang.foreign.FunctionDescriptor;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

final class constants$1 {

    // Suppresses default constructor, ensuring non-instantiability.
    private constants$1() {}
    static final MethodHandle const$0 = RuntimeHelper.downcallHandle(constants$0.const$0);
    static final FunctionDescriptor const$1 = FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS);
    static final MethodHandle const$2 = RuntimeHelper.downcallHandle("app_indicator_new_with_path", constants$1.const$1);
    static final FunctionDescriptor const$3 = FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT);
    static final MethodHandle const$4 = RuntimeHelper.downcallHandle("app_indicator_set_status", constants$1.const$3);
    static final FunctionDescriptor const$5 = FunctionDescriptor.ofVoid(ADDRESS, ADDRESS);
    static final MethodHandle const$6 = RuntimeHelper.downcallHandle("app_indicator_set_icon", constants$1.const$5);
    static final MethodHandle const$7 = RuntimeHelper.downcallHandle("app_indicator_set_menu", constants$1.const$5);
    static final FunctionDescriptor const$8 = FunctionDescriptor.of(ADDRESS);
    static final MethodHandle const$9 = RuntimeHelper.downcallHandle("gtk_menu_new", constants$1.const$8);
    static final MethodHandle const$10 = RuntimeHelper.downcallHandle("gtk_menu_item_new", constants$1.const$8);
    static final MethodHandle const$11 = RuntimeHelper.downcallHandle("gtk_menu_shell_append", constants$1.const$5);
    static final MethodHandle const$12 = RuntimeHelper.downcallHandle("gtk_menu_item_set_label", constants$1.const$5);
    static final FunctionDescriptor const$13 = FunctionDescriptor.of(JAVA_LONG, ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT);
    static final MethodHandle const$14 = RuntimeHelper.downcallHandle("g_signal_connect_object", constants$1.const$13);
    static final MethodHandle const$15 = RuntimeHelper.downcallHandle("gtk_widget_show_all", constants$0.const$0);
    static final MethodHandle const$16 = RuntimeHelper.downcallHandle("gtk_main", constants$0.const$1);
}
