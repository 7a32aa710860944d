/*
 * Constants and small static helpers for cache paths, file stores and cache state.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.Base64Codec;
import io.zalnetia.Sha2562;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Pattern;

import jnr.posix.util.Platform;

public class CacheUtils
{
    private static final Pattern PATH_PATTERN = Platform.IS_WINDOWS
            ? Pattern.compile("^(\\\\)(\\\\[\\w\\.\\-_]+){2,}(\\\\?)$")
            : Pattern.compile("^(ftp|smb|file)?:/(/[\\w\\.\\-_]+){2,}(/?)$");
    private static final String UNKNOWN_LABEL = "unknown";
    public static final Duration IDLE_EXPIRY = Duration.ofSeconds(60);
    public static final Duration RETRY_DELAY = Duration.ofSeconds(2);
    public static final Duration CLEANUP_INTERVAL = Duration.ofMinutes(1);

    public static final long MAX_SIZE = 1024L * 1024 * 1024;
    public static final int BLOCK_SIZE = 256 * 1024 * 1024;
    public static final int MAX_CACHE_SIZE = 400 * 1024 * 1024;
    public static final double LOW_WATERMARK = 0.75;
    public static final double HIGH_WATERMARK = 0.9;
    public static final Duration SYNC_INTERVAL = Duration.ofMillis(1_500L);
    public static final int MIN_INDEX = 0;
    public static final int NO_INDEX = -1;
    public static final int MAX_RETRIES = 3;
    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 4;
    public static final int DEFAULT_PRIORITY = MIN_PRIORITY;

    public static String normalizePath(String path)
    {
        // The path is hashed with Sha2562.sha256OfString and the digest is encoded with
        // Base64Codec, so paths of any length give a result of one fixed length.
        return Base64Codec.encodeBase64(Sha2562.sha256OfString(path));
    }

    public static String getStoreName(FileStore store)
    {
        // A null store, as findFileStore returns on failure, is named "unknown".
        if (store == null)
            return UNKNOWN_LABEL;
        return store.name();
    }

    public static boolean isNetworkPath(String path)
    {
        // The pattern is anchored at both ends, so find only succeeds when the whole string
        // matches.
        return PATH_PATTERN.matcher(path).find();
    }

    public static FileStore findFileStore(Path path)
    {
        try
        {
            return Files.getFileStore(path);
        }
        catch (IOException e)
        {
            // An IOException gives null instead of failing.
            return null;
        }
    }

    public static CacheState getCacheState(Path path)
    {
        // Only the existence of the path is checked: an existing path is ACTIVE, any other is
        // DISCONNECTED.
        if (path.toFile().exists())
        {
            return CacheState.ACTIVE;
        }
        else
        {
            return CacheState.DISCONNECTED;
        }
    }
}
