/*
 * Periodic task that asks the client to refresh while some volume refers to an on-prem node with
 * no stored local config, then waits a five-minute cooldown before asking again. Each run reads
 * the volatile next-check time once so both branches see one value; when nothing is missing after
 * the cooldown, the time goes back to 0.
 */
package io.zalnetia;

import io.zalnetia.client.model.VolumeNodeType;
import io.zalnetia.core.general.FileSystemCore;

import java.time.Duration;
import java.util.Objects;
import java.util.stream.Stream;

public final class OnPremNodeMonitor implements Runnable {

    private static final Duration checkInterval = Duration.ofMinutes(1);
    private static final Duration cooldownInterval = Duration.ofMinutes(5);

    private final FileSystemCore core;
    private volatile long nextCheckTime;

    public OnPremNodeMonitor(FileSystemCore core) {
        this.core = Objects.requireNonNull(core);
        this.nextCheckTime = 0;
    }

    /**
     * Exposes the one-minute period; run itself never reads it.
     */
    public static Duration getCheckInterval() {
        return checkInterval;
    }

    @Override
    public void run() {
        final var now = System.nanoTime();
        final var nextCheck = nextCheckTime;
        // 0 means no refresh is pending; otherwise wait for the cooldown before refreshing again
        if (nextCheck == 0) {
            if (hasOnPremVolumes()) {
                ClientEventHooks.getInstance().onRefresh();
                this.nextCheckTime = now + cooldownInterval.toNanos();
            }
        } else if (now - nextCheck >= 0) {
            // Subtracting before comparing keeps the test right even if nanoTime wraps. Example: a
            // refresh at now=1,000 sets the next check to 300,000,001,000 ns, and runs before that
            // do nothing.
            if (hasOnPremVolumes()) {
                ClientEventHooks.getInstance().onRefresh();
                this.nextCheckTime = now + cooldownInterval.toNanos();
            } else {
                this.nextCheckTime = 0;
            }
        }
    }

    private boolean hasOnPremVolumes() {
        // Takes a volume's migration node as well as its regular nodes, and looks only at ON_PREM
        // nodes whose provider id lacks a stored config.
        return core.getVolumes().stream()
                .flatMap(volume -> {
                    if (volume.getNodeMigration() != null) {
                        return Stream.concat(volume.getNodes().stream(), Stream.of(volume.getNodeMigration().getNode()));
                    }
                    return volume.getNodes().stream();
                })
                .filter(node -> node.getType().equals(VolumeNodeType.ON_PREM.toString()))
                .anyMatch(node -> OnPremNodes.isMissing(node.getProviderId()));
    }
}
