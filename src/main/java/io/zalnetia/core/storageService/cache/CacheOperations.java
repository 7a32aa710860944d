/*
 * Static helpers that send block-file operations to a CacheInstance's location, using a
 * CacheManager stored once by init. Most entry points first refuse a cache that is evicting,
 * throwing an IOException or, for existence checks, returning false, and then pass the
 * CacheContext's directory name and the shared manager to the location. init must run first, since
 * until then the manager field is null. copyFileBetweenFolders streams one location into another
 * and closes both ends on every path.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.BlockDataSource;
import io.zalnetia.CacheContext;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.storageService.cache.location.CacheLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheOperations
{
    /**
     * Shared manager, written by init and read by every helper that reaches a location.
     */
    private static CacheManager cache;

    public static void init(CacheManager cache)
    {
        CacheOperations.cache = cache;
        for (CacheInstance source : cache.getCaches())
        {
            if(source.isAvailable())
            {
                try
                {
                    // A null folder name creates each available cache's root directories; a
                    // failure is logged and the loop continues with the next cache.
                    source.getLocation().createDirectories(cache, null);
                }
                catch (IOException e)
                {
                    Loggers.systemLogger.error("Cannot create cache folder", e);
                }
            }
        }
    }

    public static boolean hasFreeSpace(long bytes)
    {
        return cache.hasFreeSpace(bytes);
    }

    public static boolean isEnabled()
    {
        return FileSystemCore.INSTANCE.isEnabled();
    }

    public static void createFolders(CacheContext storage) throws IOException
    {
        createFolders(storage.getDirectoryName());
    }

    public static void createFolders(String folderName) throws IOException
    {
        // The loop variable hides the static field, so the manager is reached as
        // CacheOperations.cache.
        for (CacheInstance cache : cache.getCaches())
        {
            if(cache.isAvailable())
            {
                cache.getLocation().createDirectories(CacheOperations.cache, folderName);
            }
        }
    }

    /**
     * A cache that is evicting is refused with an IOException before any location is opened. The
     * writer reads a whole block (readFullBlock); the reader is the block's own read-write file,
     * created when missing (writeFully and the paged block I/O write through it).
     */
    public static CacheLocation openWriter(CacheInstance bestCandidate, CacheContext storage, String name, BlockDataSource source) throws IOException
    {
        if(bestCandidate.isEvicting())
        {
            throw new IOException("Cache '" + bestCandidate.getPath() + "' is disconnected");
        }
        return bestCandidate.getLocation().openForRead(cache, storage.getDirectoryName(), name, source);
    }

    public static CacheLocation openReader(CacheInstance bestCandidate, CacheContext storage, String name, BlockDataSource source) throws IOException
    {
        // Same evicting check as openWriter; the location comes from openForWrite.
        if(bestCandidate.isEvicting())
        {
            throw new IOException("Cache '" + bestCandidate.getPath() + "' is disconnected");
        }
        return bestCandidate.getLocation().openForWrite(cache, storage.getDirectoryName(), name, source);
    }

    public static byte[] readAll(CacheContext storage, String name, CacheLocation stream, boolean ignoreError, int size) throws IOException
    {
        return stream.readAll(storage, name, ignoreError, size);
    }

    public static void writeAll(CacheContext storage, String name, CacheLocation stream, byte[] data, boolean ignoreError) throws IOException
    {
        stream.writeAll(storage, name, data, ignoreError);
    }

    public static byte[] readRange(CacheContext storage, String name, CacheLocation stream, int offset, int length, boolean ignoreError) throws IOException
    {
        return stream.readBlock(storage, name, offset, length, ignoreError);
    }

    public static void writeRangeCounted(CacheContext storage, String name, CacheLocation stream, AtomicInteger counter, int offset, byte[] data, boolean ignoreError) throws IOException
    {
        stream.writeBlock(storage, name, counter, offset, data, ignoreError);
    }

    public static void syncBlock(CacheContext folder, String name, CacheLocation cacheLocation, int data, boolean ignoreError) throws IOException
    {
        // Locking on the location lets only one thread at a time change the size of the same
        // location object.
        synchronized (cacheLocation)
        {
            cacheLocation.setSize(folder, name, data, ignoreError);
        }
    }

    public static void createFileInFolder(CacheInstance instance, CacheContext folderName, String entryName, BlockDataSource source) throws IOException
    {
        renameFile(instance, folderName.getDirectoryName(), entryName, source);
    }

    public static void renameFile(CacheInstance instance, String folderName, String entryName, BlockDataSource source) throws IOException
    {
        if(instance.isEvicting())
        {
            throw new IOException("Cache '" + instance.getPath() + "' is disconnected");
        }
        instance.getLocation().deleteFile(cache, folderName, entryName, source);
    }

    public static int getFileSize(CacheContext storage, String name, Path root)
    {
        // File.length gives 0 for a missing file; the long result is narrowed to int.
        return (int) root.resolve(storage.getDirectoryName()).resolve(name).toFile().length();
    }

    public static boolean fileExists(CacheInstance instance, CacheContext folderName, String entryName, BlockDataSource source)
    {
        return fileExistsAt(instance, folderName.getDirectoryName(), entryName, source);
    }

    public static boolean fileExistsAt(CacheInstance instance, String folderName, String entryName, BlockDataSource source)
    {
        if(instance.isEvicting())
        {
            // An evicting cache reports false without asking its location.
            return false;
        }
        return instance.getLocation().fileExists(cache, folderName, entryName, source);
    }

    public static void releaseLocation(CacheLocation location) throws IOException
    {
        location.close();
    }

    public static void copyFile(CacheContext storage, CacheInstance source, String oldName, BlockDataSource oldSource, CacheInstance target, String entryName, BlockDataSource newSource) throws IOException
    {
        copyFileBetweenFolders(storage.getDirectoryName(), source, oldName, oldSource, target, entryName, newSource);
    }

    public static void copyFileBetweenFolders(String storage, CacheInstance source, String oldName, BlockDataSource oldSource, CacheInstance target, String entryName, BlockDataSource newSource) throws IOException
    {
        if(source.isEvicting())
        {
            throw new IOException("Cache '" + source.getPath() + "' is disconnected");
        }
        // The source is opened first; if the target cannot be opened, because its cache is
        // evicting or the open fails, the source is closed, any close error is added as
        // suppressed, and the first error is rethrown.
        CacheLocation sourceLocation = source.getLocation().openForRead(cache, storage, oldName, oldSource);
        CacheLocation targetLocation;
        try
        {
            if(target.isEvicting())
            {
                throw new IOException("Cache '" + target.getPath() + "' is disconnected");
            }
            targetLocation = target.getLocation().openForWrite(cache, storage, entryName, newSource);
        }
        catch (Throwable e)
        {
            try
            {
                sourceLocation.close();
            }
            catch (IOException s)
            {
                e.addSuppressed(s);
            }
            throw e;
        }
        // The streams close through try-with-resources, and the finally then closes both
        // locations, target before source, even when the transfer fails.
        try (InputStream in = sourceLocation.openInputStream();
             OutputStream out = targetLocation.openOutputStream())
        {
            in.transferTo(out);
        }
        finally
        {
            targetLocation.close();
            sourceLocation.close();
        }
    }
}
