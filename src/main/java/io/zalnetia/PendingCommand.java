/*
 * Pairs a tray icon request with a fire-and-forget flag and the future its reply will complete.
 * TrayIconClient creates one for each send, and TrayIconReplyHandler completes or fails its
 * future.
 */
package io.zalnetia;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;

final class PendingCommand {
    private final TrayIconRequest command;
    private final boolean fireAndForget;
    private final CompletableFuture<TrayIconPacket> replyFuture;

    PendingCommand(TrayIconRequest command, boolean fireAndForget) {
        // A null request fails here with NullPointerException, before it can reach the queue.
        this.command = Objects.requireNonNull(command);
        this.fireAndForget = fireAndForget;
        // Every command gets a fresh future; for a fire-and-forget command, only a failed write or
        // a disconnect ever completes it.
        this.replyFuture = new CompletableFuture<>();
    }

    TrayIconRequest getCommand() {
        return command;
    }

    boolean isFireAndForget() {
        return fireAndForget;
    }

    CompletableFuture<TrayIconPacket> getReplyFuture() {
        return replyFuture;
    }
}
