/*
 * Holds the tasks and futures of one job run: a required main task plus optional active-sync
 * watch, internal reconciliation and reconciliation tasks. The stop methods signal each task with
 * finish(origin), cancel its future with interruption, and can then wait for the task to finish.
 * Only the reconciliation pair is mutable, so it can be attached after construction; the other
 * sub-tasks are fixed when the group is built and may be null.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException.Origin;
import io.zalnetia.core.fileSyncTool.task.AbstractFileSyncJob;
import io.zalnetia.core.fileSyncTool.task.ActiveReconciliationTask;
import io.zalnetia.core.fileSyncTool.task.ActiveSyncWatchTask;
import io.zalnetia.core.fileSyncTool.task.ReconciliationTask;

import java.util.Objects;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

public class JobTaskGroup
{
	private final long sequence;
	private final boolean interruptable;

	private final AbstractFileSyncJob mainTask;
	private final Future<?> mainFuture;

	private final ActiveSyncWatchTask activeSyncTask;
	private final Future<?> activeSyncFuture;

	private final ReconciliationTask internalReconciliationTask;
	private final Future<?> internalReconciliationFuture;

	private ActiveReconciliationTask reconciliationTask;
	private Future<?> reconciliationFuture;

	/**
	 * Only the main task and its future are checked for null; the sub-tasks and their futures are
	 * stored as given.
	 */
	public JobTaskGroup(long sequence, boolean interruptable, AbstractFileSyncJob mainTask, Future<?> mainFuture,
		    ActiveSyncWatchTask activeSyncTask, Future<?> activeSyncFuture, @Nullable ActiveReconciliationTask reconciliationTask, @Nullable Future<?> reconciliationFuture,
			ReconciliationTask internalReconciliationTask, Future<?> internalReconciliationFuture)
	{
		this.sequence = sequence;
		this.interruptable = interruptable;

		this.mainTask = Objects.requireNonNull(mainTask);
		this.mainFuture = Objects.requireNonNull(mainFuture);

		this.activeSyncTask = activeSyncTask;
		this.activeSyncFuture = activeSyncFuture;

		this.internalReconciliationTask = internalReconciliationTask;
		this.internalReconciliationFuture = internalReconciliationFuture;

		this.reconciliationTask = reconciliationTask;
		this.reconciliationFuture = reconciliationFuture;
	}


	public JobTaskGroup(long sequence, boolean interruptable, AbstractFileSyncJob mainTask, Future<?> mainFuture)
	{
		this.sequence = sequence;
		this.interruptable = interruptable;

		this.mainTask = Objects.requireNonNull(mainTask);
		this.mainFuture = Objects.requireNonNull(mainFuture);

		// only the main task is set, all the sub-tasks/futures are null
		this.activeSyncTask = null;
		this.activeSyncFuture = null;

		this.internalReconciliationTask = null;
		this.internalReconciliationFuture = null;

		this.reconciliationTask = null;
		this.reconciliationFuture = null;

	}

	/**
	 * finish is called before cancel, so the stop origin reaches the task before its thread is
	 * interrupted. Only the main task is stopped and awaited here; the sub-tasks are left running.
	 */
	void stopMainTask(Origin origin, boolean awaitFinish)
	{
		mainTask.finish(origin);
		// cancel(true) interrupts the task's thread if it is running and has no effect once the
		// future has completed.
		mainFuture.cancel(true);
		if (awaitFinish)
		{
			try
			{
				mainTask.awaitFinished();
			}
			catch (InterruptedException e)
			{
				// If the wait is interrupted, the flag is restored and the method returns without
				// knowing whether the task has finished.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * A null task or future is skipped, and the method waits only when there is a reconciliation
	 * task to wait on.
	 */
	void stopReconciliation(Origin origin, boolean awaitFinish)
	{
		if (reconciliationTask != null)
			reconciliationTask.finish(origin);


		if (reconciliationFuture != null)
			reconciliationFuture.cancel(true);

		try
		{
			if (awaitFinish && reconciliationTask != null)
				reconciliationTask.awaitFinished();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Tasks are stopped in this order: reconciliation, internal reconciliation, main, active-sync watch. Waiting
	 * follows the same order, and an interrupt skips the waits still pending.
	 */
	void stopAll(Origin origin, boolean awaitFinish)
	{
		// Every task is signalled and cancelled before any wait begins, so all of them can wind
		// down at the same time rather than one after another.
		if (reconciliationTask != null)
			reconciliationTask.finish(origin);
		if (reconciliationFuture != null)
			reconciliationFuture.cancel(true);

		if (internalReconciliationTask != null)
			internalReconciliationTask.finish(origin);
		if (internalReconciliationFuture != null)
			internalReconciliationFuture.cancel(true);

		mainTask.finish(origin);
		mainFuture.cancel(true);

		if (activeSyncTask != null)
			activeSyncTask.finish(origin);
		if (activeSyncFuture != null)
			activeSyncFuture.cancel(true);

		if (awaitFinish)
		{
			try
			{
				if (reconciliationTask != null)
					reconciliationTask.awaitFinished();
				if (internalReconciliationTask != null)
					internalReconciliationTask.awaitFinished();
				mainTask.awaitFinished();
				if (activeSyncTask != null)
					activeSyncTask.awaitFinished();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public long getSequence()
	{
		return sequence;
	}

	public boolean isInterruptable()
	{
		return interruptable;
	}

	public AbstractFileSyncJob getMainTask()
	{
		return mainTask;
	}

	public ActiveSyncWatchTask getActiveSyncTask()
	{
		return activeSyncTask;
	}

	/**
	 * The reconciliation task and future can be set after construction. The stop methods tolerate
	 * either being null.
	 */
	public void setReconciliationTask(ActiveReconciliationTask reconciliationTask)
	{
		// The setter is needed because the field starts null when the group is built with the
		// short constructor.
		this.reconciliationTask = reconciliationTask;
	}

	public ActiveReconciliationTask getReconciliationTask()
	{
		return reconciliationTask;
	}

	public void setReconciliationFuture(Future<?> reconciliationFuture)
	{
		this.reconciliationFuture = reconciliationFuture;
	}
}
