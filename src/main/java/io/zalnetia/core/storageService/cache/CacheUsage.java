/*
 * Mutable holder that pairs a fill ratio with an optional UserActionError.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

public class CacheUsage
{
    private double fillRatio;
    private UserActionError progress;

    public CacheUsage(double fillRatio)
    {
        this.fillRatio = fillRatio;
    }

    public void setFillRatio(double fillRatio)
    {
        this.fillRatio = fillRatio;
    }

    public double getFillRatio()
    {
        return fillRatio;
    }

    public void setProgress(UserActionError progress)
    {
        this.progress = progress;
    }

    public UserActionError getProgress()
    {
        return progress;
    }

    public String describeProgress()
    {
        // Returns that error's toString, or null when no progress has been set.
        return progress != null ? progress.toString() : null;
    }
}
