/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

import java.time.Instant;

/** A Windows file time: 100-nanosecond intervals since 1601-01-01 UTC. */
public class WinSysTime {

    private static final long EPOCH_DIFF_SECONDS = 11644473600L;

    private final long value;

    public WinSysTime(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public static WinSysTime fromInstant(Instant instant) {
        return new WinSysTime((instant.getEpochSecond() + EPOCH_DIFF_SECONDS) * 10_000_000L + instant.getNano() / 100);
    }

    public Instant toInstant() {
        return Instant.ofEpochSecond(Math.floorDiv(value, 10_000_000L) - EPOCH_DIFF_SECONDS, Math.floorMod(value, 10_000_000L) * 100);
    }
}
