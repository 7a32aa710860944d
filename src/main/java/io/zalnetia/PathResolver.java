package io.zalnetia;

/**
 * Resolves a block's path given the cache name and block ID.
 */
public interface PathResolver
{
  /**
   * Returns the path for the block identified by {@code blockId} within {@code cacheName}.
   *
   * @param cacheName the name of the cache
   * @param blockId the identifier of the block
   *
   * @return the path
   */
  String getPath(String cacheName, long blockId);
}
