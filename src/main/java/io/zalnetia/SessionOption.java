package io.zalnetia;

import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.PerformanceListener;
import io.zalnetia.core.fileSyncTool.source.proxy.JobSourceProxy;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/**
 * How a job source session is opened. A SessionType gives the proxy the session connects
 * through. The other options say what the session serves: a watch polls an SMB share for the
 * changes of an active sync job; a scheduled or cancellable session belongs to a job run, which
 * can stop it, and reports its source's limits to the run's performance listener.
 */
public sealed interface SessionOption
        permits SessionOption.SessionType, SessionOption.PollOption, SessionOption.CheckOption {

    sealed interface SessionType extends SessionOption permits ProxySessionOption {
        JobSourceProxy getProxy();

        /**
         * The proxy set for the source, looked up when the session connects.
         */
        static SessionType of(FileSystemCore fileSystemCore, String sourceId) {
            Objects.requireNonNull(fileSystemCore);
            return new ProxySessionOption(() -> fileSystemCore.getFileSyncManager().getSourceProxy(sourceId));
        }
    }

    record ProxySessionOption(Supplier<JobSourceProxy> proxySupplier) implements SessionType {
        public ProxySessionOption {
            Objects.requireNonNull(proxySupplier);
        }

        @Override
        public JobSourceProxy getProxy() {
            return proxySupplier.get();
        }
    }

    sealed interface PollOption extends SessionOption permits Watch {
        String jobName();

        ScheduledExecutorService executor();

        FileSyncRepository repository();
    }

    sealed interface CheckOption extends SessionOption permits Scheduled, Cancellable {
        CompletableFuture<JobStoppedException.Origin> completion();

        ScheduledExecutorService scheduler();

        PerformanceListener performance();
    }

    record Watch(String jobName, ScheduledExecutorService executor, FileSyncRepository repository) implements PollOption {
    }

    record Scheduled(CompletableFuture<JobStoppedException.Origin> completion, ScheduledExecutorService scheduler,
                     PerformanceListener performance) implements CheckOption {
    }

    record Cancellable(CompletableFuture<JobStoppedException.Origin> completion, ScheduledExecutorService scheduler,
                       PerformanceListener performance) implements CheckOption {
    }
}
