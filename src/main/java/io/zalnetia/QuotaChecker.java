package io.zalnetia;

/**
 * Checks remaining work against the cloud usage quota.
 */
public interface QuotaChecker
{
  /**
   * Checks whether {@code bytesLeft} bytes would exceed the cloud usage quota.
   *
   * @param allocationId allocation id
   * @param bytesLeft    the number of bytes still to be submitted to the cloud
   *
   * @return {@code true} if uploading {@code bytesLeft} would exceed the quota
   */
  boolean willExceedLastCloudUsageQuota(String allocationId, long bytesLeft);
}
