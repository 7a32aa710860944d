package io.zalnetia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.zalnetia.RootMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One-shot CLI commands (J05) over the agent's HTTP and event-bus contract: the verbs, the error
 * replies and the app-version flag that opens `restart` (J09).
 */
class CliAgainstAgentTest {
    static {
        System.setProperty("zalnetia.junit_test", "true");
    }

    private Vertx vertx;
    private HttpServer agent;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile boolean restartAvailable;
    private volatile int restartStatus;

    @BeforeEach
    void startAgent() throws Exception {
        vertx = Vertx.vertx();
        agent = vertx.createHttpServer()
            .webSocketHandler(ws -> ws.textMessageHandler(msg -> {
                if ("register".equals(new JsonObject(msg).getString("type"))) {
                    ws.writeTextMessage(new JsonObject().put("type", "rec")
                        .put("body", new JsonObject().put("eventType", "connected")).encode());
                }
            }))
            .requestHandler(req -> {
                calls.add(req.method() + " " + req.path());
                var response = req.response();
                switch (req.path()) {
                    case "/api/me" -> response.setStatusCode(401).end(new JsonObject().put("message", "Not logged in").encode());
                    case "/api/app-version" -> response.end(new JsonObject().put("currentVersion", "1.0")
                        .put("isNewVersion", false).put("isRestartAvailable", restartAvailable).encode());
                    case "/api/restart" -> response.setStatusCode(restartStatus)
                        .end(restartStatus == 204 ? "" : new JsonObject().put("message", "Cannot restart the storage agent").encode());
                    default -> response.setStatusCode(404).end();
                }
            })
            .listen(0).toCompletionStage().toCompletableFuture().get();
    }

    @AfterEach
    void stopAgent() {
        vertx.close();
    }

    private String run(String... command) {
        PrintStream stdout = System.out;
        var stdin = System.in;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // an empty input: the terminal's input pump would otherwise keep reading the test JVM's stdin
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        try (CLIClient client = new CLIClient(agent.actualPort())) {
            client.runCommand(new RootMenu(client), command);
        } finally {
            System.setOut(stdout);
            System.setIn(stdin);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void restartIsSentOnlyWhenTheAgentCanRestart() {
        restartAvailable = true;
        restartStatus = 204;
        assertTrue(run("restart", "--force").contains("Storage agent has been restarted"));
        assertEquals(List.of("GET /api/me", "GET /api/app-version", "POST /api/restart"), calls);

        calls.clear();
        restartAvailable = false;
        assertTrue(run("restart", "--force").contains("Unknown command 'restart'"));
        assertEquals(List.of("GET /api/me", "GET /api/app-version"), calls);
    }

    @Test
    void anErrorReplyPrintsTheAgentsMessage() {
        restartAvailable = true;
        restartStatus = 400;
        assertTrue(run("restart", "--force").contains("Cannot restart the storage agent"));
    }

    @Test
    void sessionWithoutLoginSaysSo() {
        assertTrue(run("session").contains("You are not logged in"));
    }
}
