package io.zalnetia;

import io.zalnetia.common.util.WindowsFileSystem;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;

import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FuseContext;

/**
 * Base of the mounted file system: jnr-fuse's file system, whose operations answer "not
 * supported" until a subclass overrides them, plus the mount path and the caller's context.
 */
public abstract class ZalnetiaFuseBase extends FuseStubFS {

    private static final int SIGPIPE = 13;
    private static final int SIGXFSZ = 25;

    /** Where the file system is mounted, set by the mount; null while unmounted. */
    protected Path mountPath;

    @Override
    public void mount(Path mountPoint, boolean blocking, boolean debug, String[] fuseOpts) {
        mountPath = mountPoint;
        keepJvmSigpipeHandler();
        super.mount(mountPoint, blocking, debug, fuseOpts);
    }

    @Override
    public void umount() {
        super.umount();
        mountPath = null;
    }

    /** The uid and gid of the process calling the current operation. */
    protected FuseContext getFuseContext() {
        return getContext();
    }

    /**
     * GTK's start (AWT's Desktop check, the tray's indicator) leaves SIGPIPE ignored in place of the
     * JVM's handler, and libfuse sets an ignored SIGPIPE to the default at unmount, after which a
     * SIGPIPE ends the process. The JVM's handler is put back before each mount and once the tray's
     * indicator is made: the one it keeps on SIGXFSZ, which it ignores alike.
     */
    public static void keepJvmSigpipeHandler() {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment jvmAction = arena.allocate(256); // holds a struct sigaction
            sigaction(SIGXFSZ, MemorySegment.NULL, jvmAction);
            sigaction(SIGPIPE, jvmAction, MemorySegment.NULL);
        }
    }

    private static int sigaction(int signal, MemorySegment action, MemorySegment oldAction) {
        // int sigaction (int signum, const struct sigaction *act, struct sigaction *oldact);
        try {
            final MethodHandle down = WindowsFileSystem.NativeBinding.downcallHandle("sigaction",
                    () -> FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                            WindowsFileSystem.NativeBinding.addressLayout, WindowsFileSystem.NativeBinding.addressLayout));
            return (int) down.invokeExact(signal, action, oldAction);
        } catch (Throwable e) {
            throw new RuntimeException("error while calling 'sigaction'", e);
        }
    }
}
