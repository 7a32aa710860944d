package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;
import io.zalnetia.tray.common.TrayIconRequestOpcode;
import io.zalnetia.tray.common.TrayIconSerializer;

import io.vertx.core.json.JsonObject;
import io.zalnetia.cli.CliAgainstAgentTest;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.tray.common.SslContexts;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/** The tray icon's link to the agent: a TLS request and reply, pushed status, and what the running agent pushes. */
class TrayLinkTest {
    static {
        System.setProperty("zalnetia.junit_test", "true");
    }

    @Test
    void initIsAnsweredAndStatusPushesReachTheIcon() throws Exception {
        // a free port of its own, so an agent already running on this machine is not the one reached
        int port;
        try (var socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        var server = new TrayIconServer(request -> request.getOpcode() == TrayIconRequestOpcode.INIT
            ? TrayIconPacket.reply(request, json(new ConnectionInitReply(true, true, false, "http://localhost/")))
            : null, port);
        server.start();
        var connected = new CountDownLatch(1);
        var pushed = new CompletableFuture<TrayIconPacket>();
        var client = new TrayIconClient(new TrayIconHandler() {
            public void start() { connected.countDown(); }
            public void stop() { }
            public void handlePush(TrayIconPacket packet) { pushed.complete(packet); }
        }, port);
        client.start();
        try {
            assertTrue(connected.await(20, TimeUnit.SECONDS));
            TrayIconPacket reply = client.send(TrayIconRequest.create(TrayIconRequestOpcode.INIT, TrayIconSerializer.newBuffer()))
                .get(10, TimeUnit.SECONDS);
            var init = TrayIconSerializer.read(reply.getPayload(), ConnectionInitReply.class);
            assertTrue(init.isAllowed() && init.isServerReady());
            assertEquals("http://localhost/", init.getUrl());

            server.broadcast(TrayIconPacket.push(TrayIconPacket.Opcode.PUSH_STATUS_UPDATE,
                json(new TIStatusReply(true, true, false, true, false, false, null))));
            TrayIconPacket push = pushed.get(10, TimeUnit.SECONDS);
            assertTrue(push.header().isPush());
            assertTrue(TrayIconSerializer.read(push.getPayload(), TIStatusReply.class).isFileSystemMounted());
        } finally {
            client.stopClient();
            server.shutdown();
        }
    }

    /**
     * The running agent's pushes follow its session: `Zalnetia service` runs in its own
     * process, the platform stand-in offering a newer version, and a tray client reads what it pushes
     * while the console logs in, locks, unlocks, logs out, the S3 port is taken, the platform goes away and the
     * agent gets a SIGTERM.
     */
    @Test
    void agentPushesFollowTheSession(@TempDir Path dir) throws Exception {
        Path home = dir.resolve("home");
        Path config = Files.createDirectories(home.resolve(".zalnetia/config"));
        int backendPort = freePort();
        int trayPort = freePort();
        int s3Port = freePort();
        Files.writeString(config.resolve("ports.json"), "{\"backendPort\": " + backendPort + ", \"defaultS3HttpPort\": " + s3Port
                + ", \"defaultS3HttpsPort\": " + freePort() + ", \"runningInstancePort\": " + freePort()
                + ", \"trayIconServerPort\": " + trayPort + "}");
        // the agent and this client trust the same tray identity
        SslContexts.serverContext();
        for (String file : new String[] {"tray-icon.key", "tray-icon.crt"}) {
            Files.copy(AppDirs.getLocalConfigDir().resolve(file), config.resolve(file));
        }
        var data = new JsonObject(Files.readString(Path.of("stubs/platform/platform-data.json")));
        data.getJsonObject("appVersion").put("appVersion", "99.0.0");
        Path platformData = Files.writeString(dir.resolve("platform.json"), data.encode());
        var platform = PlatformStandIn.start(platformData, 0);
        int platformPort = platform.port();
        String url = "http://127.0.0.1:" + platformPort;
        Path settings = Files.createDirectories(dir.resolve("settings/io/zalnetia/common"));
        try (InputStream in = AppVersion.class.getResourceAsStream("/io/zalnetia/common/zalnetia.properties")) {
            Files.writeString(settings.resolve("zalnetia.properties"),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("http://127.0.0.1:18080", url));
        }
        var builder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Dzalnetia.junit_test=true",
                "-Duser.home=" + home, "-cp", dir.resolve("settings") + File.pathSeparator + System.getProperty("java.class.path"),
                "io.zalnetia.Zalnetia", "service").redirectErrorStream(true).redirectOutput(dir.resolve("service.log").toFile());
        builder.environment().put("ZALNETIA_CONNECTIVITY_URLS", url);
        Process service = builder.start();
        ServerSocket s3Taken = null;
        var pushes = new CopyOnWriteArrayList<TrayIconPacket>();
        var connected = new CountDownLatch(1);
        var client = new TrayIconClient(new TrayIconHandler() {
            public void start() { connected.countDown(); }
            public void stop() { }
            public void handlePush(TrayIconPacket packet) { pushes.add(packet); }
        }, trayPort);
        client.start();
        try {
            assertTrue(connected.await(60, TimeUnit.SECONDS));
            CliAgainstAgentTest.run(backendPort, "demo@example.test\ndemo-password\n", "login");
            // the volumes are mounted in the background: the tray is told as soon as they are
            awaitMounted(client);
            awaitStatus(pushes, 0, 5, s -> s.isLoggedIn() && s.isFileSystemMounted());
            assertTrue(CliAgainstAgentTest.run(backendPort, "", "settings", "s3-api", "enable").contains("Interface is now up"));
            // each command asks for the version: the offer is pushed until it is answered
            await(pushes, 0, 5, TrayIconPacket.Opcode.PUSH_NEW_VERSION_FOUND, p -> true);
            // and the menu offers it at once: the login command asked before it logged in
            awaitStatus(pushes, 0, 5, s -> !s.isLoggedIn() && s.isUpdateAvailable());
            client.sendWithoutReply(TrayIconRequest.create(TrayIconRequestOpcode.NEW_VERSION_CONFIRMATION, TrayIconSerializer.newBuffer()));
            status(client);
            int answered = pushes.size();
            CliAgainstAgentTest.run(backendPort, "", "app-version", "version");
            CliAgainstAgentTest.run(backendPort, "", "lock-session");
            int locked = awaitStatus(pushes, answered, 5, s -> s.isSessionLocked() && s.isUpdateAvailable());
            assertTrue(pushes.subList(answered, locked).stream().noneMatch(p -> p.getOpcode() == TrayIconPacket.Opcode.PUSH_NEW_VERSION_FOUND));
            CliAgainstAgentTest.run(backendPort, "demo-password\n", "unlock-session");
            int unlocked = awaitStatus(pushes, locked, 5, s -> s.isLoggedIn() && !s.isSessionLocked());
            CliAgainstAgentTest.run(backendPort, "", "logout");
            int loggedOut = awaitStatus(pushes, unlocked, 5, s -> !s.isLoggedIn());
            // another program holds the S3 port at the next login: the tray gets the pop-up, the interface is off
            s3Taken = takePort(s3Port);
            CliAgainstAgentTest.run(backendPort, "demo@example.test\ndemo-password\n", "login");
            awaitMounted(client);
            await(pushes, loggedOut, 5, TrayIconPacket.Opcode.PUSH_CORE_ERROR,
                    p -> read(p, CoreErrorReply.class).getError() == ZalnetiaCoreError.S3_INITIALISATION_ERROR);
            assertTrue(CliAgainstAgentTest.run(backendPort, "", "settings", "s3-api", "show", "--json-output").contains("\"isEnabled\" : false"));
            int mounted = pushes.size();
            // the platform goes away and comes back, without the sessions it gave: the agent is logged out
            platform.close();
            int offline = awaitStatus(pushes, mounted, 10, s -> !s.isConnectedToInternet());
            platform = PlatformStandIn.start(platformData, platformPort);
            awaitStatus(pushes, offline, 10, s -> s.isConnectedToInternet() && s.isLoggedIn());
            awaitStatus(pushes, offline, 60, s -> !s.isLoggedIn());
            assertTrue(CliAgainstAgentTest.run(backendPort, "", "session").contains("You are not logged in"));
            // a plain SIGTERM ends the agent as `stop` does: a file just written is there at the next start
            CliAgainstAgentTest.run(backendPort, "demo@example.test\ndemo-password\n", "login");
            awaitMounted(client);
            var mountPoint = client.send(TrayIconRequest.create(TrayIconRequestOpcode.GET_MOUNT_POINT, TrayIconSerializer.newBuffer()));
            Path written = Path.of(read(mountPoint.get(10, TimeUnit.SECONDS), MountPointReply.class).getMountPoint(), "Documents", "kept.txt");
            Files.writeString(written, "kept");
            service.destroy();
            assertTrue(service.waitFor(60, TimeUnit.SECONDS));
            service = builder.start();
            for (int i = 0; i < 600 && !Files.exists(written); i++) {
                Thread.sleep(100);
            }
            assertEquals("kept", Files.readString(written));
        } finally {
            client.stopClient();
            service.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            platform.close();
            if (s3Taken != null) {
                s3Taken.close();
            }
            for (String mount : Files.readAllLines(Path.of("/proc/mounts"))) {
                if (mount.split(" ")[1].startsWith(home.toString())) {
                    new ProcessBuilder("fusermount", "-u", mount.split(" ")[1]).start().waitFor(10, TimeUnit.SECONDS);
                }
            }
        }
    }

    /** A failed updater upgrade is pushed in answer to the tray's pings until its pop-up is closed. */
    @Test
    void failedUpdaterUpgradeIsPushedUntilSeen() throws Exception {
        var failed = UpdaterUpgrader.class.getDeclaredField("failed");
        failed.setAccessible(true);
        failed.set(null, true);
        var processor = new TrayRequestProcessor(null);
        var ping = TrayIconRequest.create(TrayIconRequestOpcode.PING, TrayIconSerializer.newBuffer());
        assertEquals(TrayIconPacket.Opcode.PUSH_UPDATER_UPGRADE_ERROR, processor.process(ping).getOpcode());
        processor.process(TrayIconRequest.create(TrayIconRequestOpcode.UPDATER_UPGRADE_ERROR_CONFIRMATION, TrayIconSerializer.newBuffer()));
        assertNull(processor.process(ping));
    }

    /** @return the index of the first push from {@code from} on of that opcode that matches */
    private static int await(List<TrayIconPacket> pushes, int from, int seconds, TrayIconPacket.Opcode opcode,
            Predicate<TrayIconPacket> match) throws Exception {
        for (int i = from, tries = 0; tries <= seconds * 10; tries++) {
            for (; i < pushes.size(); i++) {
                if (pushes.get(i).getOpcode() == opcode && match.test(pushes.get(i))) {
                    return i;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no matching " + opcode + " push after " + pushes.subList(from, pushes.size()));
    }

    private static int awaitStatus(List<TrayIconPacket> pushes, int from, int seconds, Predicate<TIStatusReply> match)
            throws Exception {
        return await(pushes, from, seconds, TrayIconPacket.Opcode.PUSH_STATUS_UPDATE, p -> match.test(read(p, TIStatusReply.class)));
    }

    /** The status the tray asks for; its reply comes after all that was pushed before. */
    private static TIStatusReply status(TrayIconClient client) throws Exception {
        return read(client.send(TrayIconRequest.create(TrayIconRequestOpcode.GET_STATUS, TrayIconSerializer.newBuffer()))
                .get(10, TimeUnit.SECONDS), TIStatusReply.class);
    }

    private static void awaitMounted(TrayIconClient client) throws Exception {
        for (int i = 0; i < 600 && !status(client).isFileSystemMounted(); i++) {
            Thread.sleep(100);
        }
    }

    private static <T> T read(TrayIconPacket packet, Class<T> type) {
        return TrayIconSerializer.read(packet.getPayload(), type);
    }

    private static int freePort() throws Exception {
        try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The S3 server of the logged-out session lets its port go a moment later. */
    private static ServerSocket takePort(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new ServerSocket(port);
            } catch (java.net.BindException stillTaken) {
                if (tries == 100) {
                    throw stillTaken;
                }
                Thread.sleep(100);
            }
        }
    }

    private static io.netty.buffer.ByteBuf json(Object value) {
        var buf = TrayIconSerializer.newBuffer();
        TrayIconSerializer.write(buf, value);
        return buf;
    }
}
