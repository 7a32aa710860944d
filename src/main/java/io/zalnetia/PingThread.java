/*
 * Every 30 seconds this thread pings the platform and refetches the session info when needed. A
 * refetch happens once after login is first seen, when a time set by markRefetchNeeded or by a
 * missing header has passed, or when the ping's session timestamp header is later than the held
 * session's ts. Fetched info is decoded with the client key pair, stored in the SessionManager and
 * passed to the core if one is set. Unauthorized replies and decode failures become a
 * CredentialsException, which ends the thread after onS3StateChanged(true).
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.zalnetia.client.ApiResponseWHttpInfo;
import io.zalnetia.client.exceptions.server.GenericServerException;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;

import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class PingThread extends Thread {
    private static final Duration PING_INTERVAL = Duration.ofSeconds(30);
    private final SessionManager sessionSource;
    /**
     * Null means no refetch is pending. Otherwise the first loop after this instant refetches and
     * clears it.
     */
    private volatile Instant refetchAfter;
    private FileSystemCore core;

    public PingThread(SessionManager sessionSource) {
        this.sessionSource = sessionSource;
        this.refetchAfter = null;
    }

    public void setCore(FileSystemCore core) {
        this.core = core;
    }

    public synchronized void markRefetchNeeded() {
        // Set to the current time, so the check in the next loop (after the sleep) finds it
        // already passed.
        this.refetchAfter = Instant.now();
    }

    @Override
    public void run() {
        setName("PingThread-" + this.threadId());

        // Makes the logged-in refetch happen once per login. It resets when a loop sees the client
        // logged out, so the next login triggers another refetch.
        boolean migrationOngoing = false;

        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(PING_INTERVAL);
                try {
                    boolean loggedIn = sessionSource.isLoggedIn();
                    if (!loggedIn) {
                        migrationOngoing = false;
                    } else if (!migrationOngoing) {
                        Loggers.systemLogger.info(
                            "Cloud migration in progress - new session info received - refetching "
                            + "me to send reception ack");
                        migrationOngoing = true;
                        refetchSessionInfo(true);
                    }

                    boolean refetchDue;
                    // Reading and clearing happen under the same lock as markRefetchNeeded, so a
                    // request made between the two steps is not lost.
                    synchronized (this) {
                        refetchDue = refetchAfter != null && refetchAfter.isBefore(Instant.now());
                        if (refetchDue) {
                            refetchAfter = null;
                        }
                    }
                    if (refetchDue) {
                        // The logged-in state is passed as the flag that fetchSnapshot sends.
                        refetchSessionInfo(loggedIn);
                    }

                    ApiResponseWHttpInfo response;
                    try {
                        response = ZalnetiaClientManager.getClient().ping();
                    } catch (GenericServerException e) {
                        Loggers.systemLogger.info("Unauthorized received from server! Force logout.");
                        // Passes through the inner catch below to the outer handler, which ends
                        // the thread.
                        throw new CredentialsException();
                    } catch (ZalnetiaException e) {
                        Loggers.systemLogger.error("Could not ping platform!", e);
                        // A failed ping skips the header checks for this cycle.
                        continue;
                    }
                    String header =
                        response.getResponseInfo().getHeaders().getFirst("X-ZALNETIA-SESSION-TS");

                    if (header == null) {
                        Loggers.systemLogger.error("ZALNETIA_LATEST_SESSION_TS_NAME header does not exist");
                        // Schedules a retry five minutes out unless a refetch is already pending
                        // in the future; a pending refetch due in two minutes is kept.
                        if (refetchAfter == null || refetchAfter.isBefore(Instant.now())) {
                            refetchAfter = Instant.now().plus(5, ChronoUnit.MINUTES);
                        }
                        continue;
                    }

                    // An empty header gives nothing to compare.
                    if (header.isEmpty()) {
                        continue;
                    }

                    // Instant.parse expects an ISO-8601 instant. A parse failure falls to the
                    // generic catch below and is only logged.
                    if (Instant.parse(header).isAfter(sessionSource.getSessionInfo().getTs())) {
                        // so we have a new session to fetch
                        refetchSessionInfo(loggedIn);
                    }

                } catch (CredentialsException e) {
                    // Rethrown so the outer catch, not the generic handler, deals with it.
                    throw e;
                } catch (Exception e) {
                    Loggers.systemLogger.error("Unexpected exception!", e);
                }
            }
        } catch (InterruptedException e) {
            // time to exit
        } catch (CredentialsException e) {
            ClientEventHooks.getInstance().onS3StateChanged(true);
        } catch (Throwable t) {
            Loggers.systemLogger.error("PingThread exited with unexpected error!", t);
        }
    }

    private void refetchSessionInfo(boolean migrationOngoing) throws CredentialsException {
        CipheredSessionInfo cipherInfo;
        // Taken before the network call with the monotonic clock; it only has meaning relative to
        // other nanoTime readings.
        long requestedAt = System.nanoTime();
        try {
            cipherInfo = ZalnetiaClientManager.getClient().fetchSnapshot(migrationOngoing).getData();
        } catch (GenericServerException e) {
            Loggers.systemLogger.info("Unauthorized received from server! Force logout.");
            throw new CredentialsException();
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Could not re-fetch session info!", e);
            // Other client failures leave the current session untouched, and no retry is
            // scheduled.
            return;
        }

        try {
            KeyPair keyPair = ZalnetiaClientManager.getKeyPair();
            // Without a key pair the ciphered info cannot be decoded, so this is treated as a
            // credentials failure.
            if (keyPair == null) {
                throw new CredentialsException();
            }
            SessionInfo sessionInfo = SessionInfoDecoder.parseSessionInfo(cipherInfo, keyPair);
            sessionInfo.setRequestedAtNanos(requestedAt);
            sessionSource.setSessionInfo(sessionInfo);
            if (core != null) {
                // The core is told only after the new session is stored in the SessionManager.
                core.onSessionInfoReceived(sessionInfo, null, false, false);
            }
        } catch (WrappedCredentialsException | JsonProcessingException | RetryException | NotContainerException |
                 DbInitException | MountFailedException | BareException | MigrationException e) {
            // Each listed failure is turned into a CredentialsException, which ends the ping
            // thread.
            Loggers.systemLogger.error("Error in refetch-me", e);
            throw new CredentialsException();
        }
    }
}
