/*
 * Caps the total credits held by concurrent callers at 80% of a capacity read afresh from the
 * supplier on each check, and blocks acquirers until enough credits are released. One lock guards
 * both counters. Callers must pair each acquire with a release of the same amount, because release
 * only subtracts what acquire added.
 */
package io.zalnetia;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

public final class CreditLimiter {
	
	private final static double capacityRatio = 0.8d;
	
	/**
	 * Gives the usable share of a capacity, truncated and never below 1: 100 gives 80, and 1 gives
	 * 0.8, which truncates to 0 and so becomes 1.
	 */
	public static long scaleDown(long value) {
		return Math.max(1, (long)(value * capacityRatio));
	}

	/**
	 * Inverse of scaleDown, truncated: 80 gives 100, and 5 gives 6.25, truncated to 6.
	 */
	public static long scaleUp(long value) {
		return (long)(value / capacityRatio);
	}
	
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private final static Duration waitTimeout = Duration.ofMillis(500);
    private final LongSupplier capacitySupplier;
    /**
     * Sum of the credits of callers currently parked in acquire; getWaitingCredits is its only
     * reader.
     */
    private long waitingCredits;
    private long inUseCredits;
   
    public CreditLimiter(LongSupplier capacitySupplier) {
	this.capacitySupplier = Objects.requireNonNull(capacitySupplier);
	waitingCredits = 0;
	inUseCredits = 0;
   }
    
    public long getWaitingCredits() {
	lock.lock();
	try {
	    return waitingCredits;
	} finally {
	    lock.unlock();
	}
    }

    public void acquire(final long credits, final CompletableFuture<?>... futures) throws InterruptedException, CancellationException {
		if (credits < 0) {
			throw new IllegalArgumentException("negative credits amount to acquire");
		}
		lock.lock();
		try {
			// Each pass rechecks the futures and the capacity from current state. A request larger
			// than the scaled capacity keeps looping until the supplier reports more, a future
			// completes or the thread is interrupted.
			while (true) {
				for (var completableFuture : futures) {
					// Any completed future, whether normal, failed or cancelled, aborts before any
					// credits are taken.
					if (completableFuture.isDone()) throw new CancellationException();
				}
				if ((inUseCredits + credits) <= scaleDown(capacitySupplier.getAsLong())) {
					inUseCredits += credits;
					return;
				} else {
					waitingCredits += credits;
					try {
						// The timeout bounds how long a capacity change or a completed future can
						// go unnoticed, since neither signals the condition.
						condition.await(waitTimeout.toNanos(), TimeUnit.NANOSECONDS);
					} finally {
						// Undoes the waiting count even when await throws InterruptedException.
						waitingCredits -= credits;
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}
    
    public void release(long credits) {
		if (credits < 0) {
			throw new IllegalArgumentException("negative credits amount to release");
		}
		lock.lock();
		try {
			inUseCredits -= credits;
			// Wakes every waiter, since each may be waiting for a different amount.
			condition.signalAll();
		} finally {
			lock.unlock();
		}
    }

}
