package io.zalnetia;

import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.storageService.cache.CacheOperations;

import javax.crypto.SecretKey;

/**
 * Holds a cache's name, the directory name derived from it and the cipher built from the cache key.
 * Registers itself with {@link CacheOperations} on construction.
 */
public class CacheContext
{
  private final String cacheName;
  private final String directoryName;
  private final AdiantumCipher cipher;

  /**
   * Creates the AdiantumCipher from the key of this cache.
   *
   * @param key the cache key
   *
   * @return the cipher
   *
   * @throws Exception if the cipher cannot be created
   */
  public static AdiantumCipher createCipher(SecretKey key)
      throws Exception
  {
    // The cipher receives the key's raw encoded bytes.
    return new AdiantumCipher(key.getEncoded(), 12);
  }

  public CacheContext(final String cacheName, final SecretKey key)
      throws Exception
  {
    this.cacheName = cacheName;
    directoryName = CommonUtils.uuidFromString(cacheName);
    cipher = createCipher(key);
    // This stays last because CacheOperations receives this object before the constructor returns,
    // and every field must already be assigned.
    CacheOperations.createFolders(this);
  }

  public String getCacheName()
  {
    return cacheName;
  }

  public String getDirectoryName()
  {
    return directoryName;
  }

  public AdiantumCipher getCipher()
  {
    return cipher;
  }
}
