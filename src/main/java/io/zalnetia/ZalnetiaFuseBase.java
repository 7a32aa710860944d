package io.zalnetia;

import java.nio.file.Path;

import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FuseContext;

/**
 * Base of the mounted file system: jnr-fuse's file system, whose operations answer "not
 * supported" until a subclass overrides them, plus the mount path and the caller's context.
 */
public abstract class ZalnetiaFuseBase extends FuseStubFS {

    /** Where the file system is mounted, set by the mount; null while unmounted. */
    protected Path mountPath;

    @Override
    public void mount(Path mountPoint, boolean blocking, boolean debug, String[] fuseOpts) {
        mountPath = mountPoint;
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
}
