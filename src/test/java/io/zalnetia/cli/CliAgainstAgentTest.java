package io.zalnetia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.zalnetia.AppVersion;
import io.zalnetia.RootMenu;
import io.zalnetia.cli.console.CommandCompleter;
import io.zalnetia.common.model.object.FeObject;
import io.zalnetia.common.model.object.FeObjectType;
import io.zalnetia.common.model.object.ObjectPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jline.reader.Candidate;
import org.jline.reader.impl.DefaultParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/**
 * The console against the real storage agent: `Zalnetia service` runs in its
 * own process on free ports, signed in to the platform stand-in; `Zalnetia cli login` runs as its
 * own process too, and the other commands run in this one through RootMenu as `cli <words>` does.
 */
public class CliAgainstAgentTest {
    static {
        System.setProperty("zalnetia.junit_test", "true");
    }

    /** The demo account of the platform stand-in's data (see README). */
    private static final String EMAIL = "demo@example.test";

    @TempDir
    Path dir;

    @Test
    void commandsPrintWhatTheRunningAgentHolds() throws Exception {
        Path home = dir.resolve("home");
        Path config = Files.createDirectories(home.resolve(".zalnetia/config"));
        int backendPort = freePort();
        Files.writeString(config.resolve("ports.json"), "{\"backendPort\": " + backendPort + ", \"defaultS3HttpPort\": "
                + freePort() + ", \"defaultS3HttpsPort\": " + freePort() + ", \"runningInstancePort\": " + freePort()
                + ", \"trayIconServerPort\": " + freePort() + "}");
        var data = new JsonObject(Files.readString(Path.of("stubs/platform/platform-data.json")));
        // the volume is not granted to this client, so no mount runs: mounting is tested on its own
        data.getJsonArray("accounts").getJsonObject(0).getJsonArray("volumes").getJsonObject(0).remove("pendingGrantees");
        // its last node is an on-prem one, whose id and providerId differ
        data.getJsonArray("accounts").getJsonObject(0).getJsonArray("volumes").getJsonObject(0).getJsonArray("nodes").getJsonObject(3)
                .put("type", "onPrem").put("id", "onprem-1").put("providerId", "onprem-s3").put("name", "On-prem S3").put("protocol", "s3");
        Files.writeString(dir.resolve("platform.json"), data.encode());
        try (PlatformStandIn platform = PlatformStandIn.start(dir.resolve("platform.json"), 0)) {
            String url = "http://127.0.0.1:" + platform.port();
            // the program's settings, with the platform URLs pointed at the stand-in's port
            Path settings = Files.createDirectories(dir.resolve("settings/io/zalnetia/common"));
            try (InputStream in = AppVersion.class.getResourceAsStream("/io/zalnetia/common/zalnetia.properties")) {
                Files.writeString(settings.resolve("zalnetia.properties"),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("http://127.0.0.1:18080", url));
            }
            var builder = zalnetia(home, "service").redirectOutput(dir.resolve("service.log").toFile());
            builder.environment().put("ZALNETIA_CONNECTIVITY_URLS", url);
            Process service = builder.start();
            try {
                awaitListening(backendPort, service);

                assertPrints("Invalid email or password", backendPort, EMAIL + "\nwrong password\n", "login");
                // as a user runs it: `Zalnetia cli login`, the answers piped in
                Process login = zalnetia(home, "cli", "login").start();
                try (var answers = login.getOutputStream()) {
                    answers.write((EMAIL + "\ndemo-password\n").getBytes(StandardCharsets.UTF_8));
                }
                String loggedIn = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(loggedIn.contains("You are now logged in"), loggedIn);
                assertPrints(EMAIL, backendPort, "", "session");
                assertPrints("Documents", backendPort, "", "volume", "list");
                // the shell: a group opens its menu, and the end of the input ends the shell
                String shell = run(backendPort, "settings\ncache\nlist\n");
                assertTrue(shell.contains("settings/cache>") && shell.contains("active"), shell);
                // tab completion offers the agent's volume names
                var candidates = new ArrayList<Candidate>();
                String line = "volume show --name ";
                withClient(backendPort, "", client -> new CommandCompleter(client)
                        .complete(null, new DefaultParser().parse(line, line.length()), candidates));
                assertTrue(candidates.stream().anyMatch(c -> c.value().equals("Documents")), candidates.toString());
                assertPrints("active", backendPort, "", "settings", "cache", "list");
                // caches: a local cache on the whole disk shows the disk's size, is resized, cleaned and removed
                long freeBefore = cacheFreeSpace(backendPort);
                for (int i = 0; i < 50 && freeBefore == 0; i++) {
                    Thread.sleep(200); // the analytics count the caches every 5 s
                    freeBefore = cacheFreeSpace(backendPort);
                }
                Path extra = Files.createDirectories(dir.resolve("extra"));
                String cacheUrl = extra.resolve("cache").toString();
                assertPrints("Whole disk  | yes", backendPort, "", "settings", "cache", "create", "--json-input",
                        "{\"location\": {\"type\": \"local\", \"path\": \"" + extra + "\"}, \"isUseAllAvailableSpace\": true}");
                // the analytics count the cache while it is there (its free space), and not once it is removed
                for (int i = 0; i < 50 && cacheFreeSpace(backendPort) < freeBefore + (1L << 28); i++) {
                    Thread.sleep(200);
                }
                assertTrue(cacheFreeSpace(backendPort) >= freeBefore + (1L << 28));
                String shown = run(backendPort, "", "settings", "cache", "show", "--url", cacheUrl, "--json-output");
                assertTrue(shown.contains("\"totalSpace\" : ") && !shown.contains("\"totalSpace\" : -1"), shown);
                assertPrints("500 MB", backendPort, "", "settings", "cache", "resize", "--url", cacheUrl, "--size", "500MB");
                assertPrints("Cleaning cache 100%", backendPort, "", "settings", "cache", "clean", "--url", cacheUrl);
                assertPrints("Cache removed", backendPort, "", "settings", "cache", "remove", "--url", cacheUrl);
                for (int i = 0; i < 100 && cacheFreeSpace(backendPort) > freeBefore + (1L << 28); i++) {
                    Thread.sleep(200);
                }
                assertTrue(cacheFreeSpace(backendPort) <= freeBefore + (1L << 28));
                assertPrints("Cache recovery not running", backendPort, "", "settings", "cache", "recover", "--status");
                assertPrints("No cache recoveries found", backendPort, "", "settings", "cache", "recover", "--history");
                String smbHost = System.getenv("ZALNETIA_TEST_SMB_HOST");
                if (smbHost != null) {
                    // an SMB cache gets new credentials on its share; a wrong password is refused
                    String folder = "cli-" + java.util.UUID.randomUUID();
                    String share = "\"hostname\": \"" + smbHost + "\", \"domain\": \"\", \"shareName\": \"zshare\", \"username\": \"zsmbtest\", ";
                    String smbUrl = "smb://" + smbHost + "/zshare/" + folder;
                    assertPrints(smbUrl, backendPort, "", "settings", "cache", "create", "--json-input", "{\"location\": {\"type\": \"smb\", "
                            + share + "\"password\": \"smb-secret-1\", \"relativePath\": \"" + folder + "\"}, \"totalSpace\": 1073741824}");
                    assertPrints("Cannot create cache folder", backendPort, "", "settings", "cache", "edit-smb", "--url", smbUrl, "--json-input",
                            "{" + share + "\"password\": \"wrong\", \"relativePath\": \"" + folder + "\"}");
                    assertPrints("\"domain\" : \"WORKGROUP\"", backendPort, "", "settings", "cache", "edit-smb", "--url", smbUrl, "--json-input",
                            "{" + share.replace("\"domain\": \"\"", "\"domain\": \"WORKGROUP\"") + "\"relativePath\": \"" + folder + "\"}", "--json-output");
                    assertPrints("Cache removed", backendPort, "", "settings", "cache", "remove", "--url", smbUrl);
                    for (int i = 0; i < 100 && run(backendPort, "", "settings", "cache", "list").contains(smbUrl); i++) {
                        Thread.sleep(200); // the share is free once the removed cache is dropped
                    }
                    // a cache folder left on the share is recovered and listed in the history
                    var context = new jcifs.context.BaseContext(new jcifs.config.PropertyConfiguration(new java.util.Properties()))
                            .withCredentials(new jcifs.smb.NtlmPasswordAuthenticator("", "zsmbtest", "smb-secret-1"));
                    try (var found = new jcifs.smb.SmbFile("smb://" + smbHost + "/zshare/" + folder + "-old/cache/", context)) {
                        found.mkdirs();
                    }
                    assertPrints("Cache recovery started", backendPort, "", "settings", "cache", "recover", "--json-input",
                            "{\"location\": {\"type\": \"smb\", " + share + "\"password\": \"smb-secret-1\", \"relativePath\": \"" + folder + "-old\"}}");
                    String history = run(backendPort, "", "settings", "cache", "recover", "--history");
                    for (int i = 0; i < 50 && !history.contains("Completed"); i++) {
                        Thread.sleep(200);
                        history = run(backendPort, "", "settings", "cache", "recover", "--history");
                    }
                    assertTrue(history.contains(smbUrl + "-old") && history.contains("Completed"), history);
                    assertPrints("Cache removed", backendPort, "", "settings", "cache", "remove", "--url", smbUrl + "-old");
                    for (int i = 0; i < 100 && run(backendPort, "", "settings", "cache", "list").contains(smbUrl); i++) {
                        Thread.sleep(200);
                    }
                    for (String left : new String[] {folder, folder + "-old"}) {
                        try (var leftover = new jcifs.smb.SmbFile("smb://" + smbHost + "/zshare/" + left + "/", context)) {
                            if (leftover.exists()) {
                                leftover.delete();
                            }
                        }
                    }
                }
                // the cache tree: a new depth is set and shown
                assertPrints("Cache migration started", backendPort, "", "settings", "advanced", "cache-tree", "--set-max-level", "2");
                assertPrints("Number of cache folder levels | 2", backendPort, "", "settings", "advanced", "cache-tree", "--show");
                for (int i = 0; i < 100 && run(backendPort, "", "settings", "advanced", "cache-tree", "--migration-status").contains("in progress"); i++) {
                    Thread.sleep(200);
                }
                assertPrints("Cache migration is not running", backendPort, "", "settings", "advanced", "cache-tree", "--migration-status");
                assertPrints("Data parallel threads", backendPort, "", "settings", "advanced", "show");
                // an S3 interface edit is a patch: the bucket port alone is taken
                int s3Port = freePort();
                assertPrints("| " + s3Port, backendPort, "", "settings", "s3-api", "edit", "--json-input",
                        "{\"scope\": {\"type\": \"bucket\", \"port\": " + s3Port + "}}");
                int volumePort = freePort();
                assertPrints("Port for volume 'Documents' | " + volumePort, backendPort, "", "settings", "s3-api", "edit", "--json-input",
                        "{\"scope\": {\"type\": \"endpoint\", \"ports\": [{\"volumeId\": \"vol-1\", \"port\": " + volumePort + "}]}}");
                assertPrints("No job found", backendPort, "", "data-synchronizer", "list");
                // a refused job says why
                assertPrints("The source path must be an existing file or folder", backendPort, "", "data-synchronizer", "create", "--json-input",
                        "{\"name\": \"j\", \"destination\": \"/Documents\", \"source\": {\"type\": \"local\", \"sourceId\": \"none\", \"path\": \"/\"}}");
                // on-prem nodes: listed, and a failed test names its report
                assertPrints("| pending", backendPort, "", "on-prem", "list");
                assertPrints("s3-test.log' for more details", backendPort, "", "on-prem", "edit", "--name", "On-prem S3", "--json-input",
                        "{\"endpoint\": \"127.0.0.1:" + freePort() + "\", \"bucketName\": \"onprem\", \"region\": \"us-east-1\", \"accessKey\": \"k\", "
                        + "\"secretKey\": \"s\", \"isSsl\": false, \"isPathStyle\": true, \"isChunkedUpload\": false, \"useGlobalProxy\": false}");
                // a certificate whose name has a space is removed
                String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
                Path pem = dir.resolve("tls.pem");
                new ProcessBuilder(keytool, "-genkeypair", "-keystore", dir.resolve("tls.p12").toString(), "-storepass", "changeit", "-alias", "tls",
                        "-dname", "CN=127.0.0.1", "-keyalg", "RSA").start().waitFor();
                new ProcessBuilder(keytool, "-exportcert", "-rfc", "-keystore", dir.resolve("tls.p12").toString(), "-storepass", "changeit",
                        "-alias", "tls", "-file", pem.toString()).start().waitFor();
                assertPrints("Certificate added", backendPort, "", "on-prem", "certificates", "create", "--path", pem.toString(), "--name", "test tls");
                assertPrints("Certificate removed", backendPort, "", "on-prem", "certificates", "remove", "--name", "test tls");
                assertPrints("No certificate found", backendPort, "", "on-prem", "certificates", "list");
                // a count of zero or less is refused (422), and the next list is answered
                assertPrints("Bad value '-1'", backendPort, "", "trash", "list", "--max-elements", "-1");
                assertPrints("No Content", backendPort, "", "trash", "list");
                assertPrints("Current storage agent version: " + AppVersion.version, backendPort, "", "app-version", "version");
                assertPrints("Your session is now locked", backendPort, "", "lock-session");
                assertPrints("Your session is locked", backendPort, "", "volume", "list");
                assertPrints("Your session is now unlocked", backendPort, "demo-password\n", "unlock-session");
                // restart is offered only where the install root holds the relaunch script: not here
                assertPrints("Unknown command 'restart'", backendPort, "", "restart", "--force");
                // logging out waits until the session's volumes are mounted (in the background)
                String logout = run(backendPort, "", "logout");
                for (int i = 0; i < 60 && logout.contains("Please wait for all volumes to be mounted"); i++) {
                    Thread.sleep(500);
                    logout = run(backendPort, "", "logout");
                }
                assertTrue(logout.contains("You are now logged out"), logout);
                assertPrints("You are not logged in", backendPort, "", "session");

                assertPrints("Storage agent has been stopped", backendPort, "", "stop", "--force");
                assertTrue(service.waitFor(60, TimeUnit.SECONDS));
                assertEquals(0, service.exitValue());
            } finally {
                service.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
                // a file system the killed agent left mounted
                for (String mount : Files.exists(Path.of("/proc/mounts")) ? Files.readAllLines(Path.of("/proc/mounts")) : List.<String>of()) {
                    if (mount.split(" ")[1].startsWith(home.toString())) {
                        new ProcessBuilder("fusermount", "-u", mount.split(" ")[1]).start().waitFor(10, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    @Test
    void objectCompletionReadsEveryPage() throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            // an agent stand-in: connected, no one signed in, and 150 objects in pages of at most 100
            int port = vertx.createHttpServer()
                    .webSocketHandler(socket -> socket.writeTextMessage("{\"body\": {\"eventType\": \"connected\"}}"))
                    .requestHandler(request -> request.body().onSuccess(body -> {
                        if (!request.path().equals("/api/live-objects/list")) {
                            request.response().setStatusCode(401).end();
                            return;
                        }
                        String marker = body.toJsonObject().getString("marker");
                        int from = marker == null ? 0 : Integer.parseInt(marker.substring(4)) + 1;
                        var objects = new ArrayList<FeObject>();
                        for (int i = from; i < Math.min(from + 100, 150); i++) {
                            objects.add(new FeObject(String.format("file%03d", i), FeObjectType.FILE, 1, Instant.EPOCH, null));
                        }
                        String next = from + 100 < 150 ? objects.getLast().getName() : null;
                        request.response().end(new ObjectPage(objects, next, null).toJson().encode());
                    }))
                    .listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS).actualPort();
            List<String> names = new ArrayList<>();
            withClient(port, "", client -> names.addAll(CliApi.listLiveObjects(client, "/Documents", null)));
            assertEquals(150, names.size());
            assertEquals("/Documents/file149", names.getLast());
        } finally {
            vertx.close();
        }
    }

    /** The program started from its main class, with the settings that point at the stand-in. */
    private ProcessBuilder zalnetia(Path home, String... args) {
        var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-Dzalnetia.junit_test=true", "-Duser.home=" + home,
                "-cp", dir.resolve("settings") + java.io.File.pathSeparator + System.getProperty("java.class.path"),
                "io.zalnetia.Zalnetia"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    private static final java.util.Set<Integer> GIVEN_PORTS = new java.util.HashSet<>();

    /** A free port, never one given before (the system may hand out a just-closed port again). */
    private static int freePort() throws Exception {
        while (true) {
            try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                if (GIVEN_PORTS.add(socket.getLocalPort())) {
                    return socket.getLocalPort();
                }
            }
        }
    }

    private static void awaitListening(int port, Process service) throws Exception {
        for (int i = 0; i < 600 && service.isAlive(); i++) {
            try (var socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the agent did not start");
    }

    /**
     * The free space of the caches, as `analytics show --cache` gives it once the analytics counted them; the
     * platform stand-in's request lines (this JVM's output too) are left out.
     */
    private static long cacheFreeSpace(int port) {
        return new JsonObject(run(port, "", "analytics", "show", "--cache", "--json-output").lines()
                .filter(line -> !line.matches("[A-Z]+ /.* -> \\d+")).collect(java.util.stream.Collectors.joining("\n"))).getLong("freeSize");
    }

    private static void assertPrints(String expected, int port, String input, String... command) {
        String output = run(port, input, command);
        assertTrue(output.contains(expected), String.join(" ", command) + " printed: " + output);
    }

    /** One command as `Zalnetia cli <words>` runs it, or with no words the shell, with the given typed input. */
    public static String run(int port, String input, String... command) {
        return withClient(port, input, client -> {
            if (command.length == 0) {
                client.runInteractive(new RootMenu(client));
            } else {
                client.runCommand(new RootMenu(client), command);
            }
        });
    }

    /** @return what the client printed */
    private static String withClient(int port, String input, Consumer<CLIClient> use) {
        PrintStream stdout = System.out;
        InputStream stdin = System.in;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // the console reads this input, not the test JVM's own
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try (CLIClient client = new CLIClient(port)) {
            use.accept(client);
        } finally {
            System.setOut(stdout);
            System.setIn(stdin);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
