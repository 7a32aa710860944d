/*
 * Platform stand-in: NOT the maker's platform service, which can't be had here. A small local
 * replacement of the platform API that the program signs in to and reads its account from,
 * written from the calls in io.zalnetia.client. It serves them on 127.0.0.1 from what it holds:
 * accounts, their volumes and storage nodes from a JSON data file (stubs/platform/platform-data.json),
 * changes kept in memory and written back to that file; analytics and notifications are kept in
 * memory and listed back; the updater downloads are the files of stubs/platform/updater. Passwords,
 * the sealed key pair and the session info are made and read with the project's own crypto classes.
 * See README, "Platform stand-in".
 */
package stubs.platform;

import com.google.common.io.BaseEncoding;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.FileSystemAccess;
import io.vertx.ext.web.handler.StaticHandler;

import io.zalnetia.AesCipher;
import io.zalnetia.Base64Codec;
import io.zalnetia.HashUtil;
import io.zalnetia.RsaCipher;
import io.zalnetia.ZeroKnowledge;
import io.zalnetia.ZeroKnowledgeHasher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformStandIn implements AutoCloseable {
    public static final String APP_INFO_HEADER = "X-ZALNETIA-APP-INFO";
    public static final String SESSION_TS_HEADER = "X-ZALNETIA-SESSION-TS";
    private static final Duration TOKEN_TTL = Duration.ofHours(1);
    private static final Duration NONCE_TTL = Duration.ofMinutes(10);
    private static final Set<String> NOTIFICATION_TYPES = Set.of("jobReport", "jobError",
            "customNodeFailure", "customNodeRestored", "lowDiskSpace", "outdatedVersion");
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Session(String email, String refreshToken, Instant expiresAt) {
    }

    /** A nonce waiting for a 2FA code: for a login when operation is null, else for an operation. */
    private record Pending(String email, String operation, Instant expiresAt) {
    }

    private final Path dataFile;
    private final JsonObject data;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Instant> sessionTs = new HashMap<>();
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Pending> nonces = new HashMap<>();
    private final JsonArray analytics = new JsonArray();
    private final JsonArray notifications = new JsonArray();
    private Vertx vertx;
    private HttpServer server;

    private PlatformStandIn(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = new JsonObject(Files.readString(dataFile));
        boolean sealed = false;
        for (Object o : data.getJsonArray("accounts", new JsonArray())) {
            JsonObject account = (JsonObject) o;
            if (account.containsKey("password")) {
                seal(account);
                sealed = true;
            }
            String email = account.getString("email").toLowerCase(Locale.ROOT);
            accounts.put(email, account);
            sessionTs.put(account.getString("email"), Instant.now());
        }
        if (sealed) {
            save();
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port) with the accounts of dataFile.
     */
    public static PlatformStandIn start(Path dataFile, int port) throws Exception {
        PlatformStandIn standIn = new PlatformStandIn(dataFile);
        standIn.vertx = Vertx.vertx();
        try {
            standIn.server = standIn.vertx.createHttpServer().requestHandler(standIn.router())
                    .listen(port, "127.0.0.1").toCompletionStage().toCompletableFuture().get();
        } catch (Exception e) {
            standIn.close();
            throw e;
        }
        return standIn;
    }

    public int port() {
        return server.actualPort();
    }

    @Override
    public void close() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/platform/platform-data.json");
        PlatformStandIn standIn = start(file, args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Platform stand-in on http://127.0.0.1:" + standIn.port() + "/api with "
                + standIn.accounts.size() + " account(s) from " + file);
    }

    /**
     * Replaces the account's plain password by what the platform keeps: the KDF parameters, a
     * hash of the derived key the client sends, and a new RSA key pair sealed with the password
     * as ZeroKnowledge.decryptKeyPair opens it. Volumes without a key get one sealed for the key pair.
     * The client's password is HashUtil.hash(email + password) (EmailAuthenticator's emailPasswordHash,
     * as the CLI and ZeroKnowledge.encryptForUser build it), never the plain password.
     */
    private static void seal(JsonObject account) {
        String password = HashUtil.hash(account.getString("email") + account.remove("password"));
        byte[] salt = ZeroKnowledge.randomKey();
        int iterations = ZeroKnowledge.randomIterations();
        int version = ZeroKnowledge.PROTOCOL_VERSION;
        String securedPassword;
        try {
            securedPassword = ZeroKnowledgeHasher.deriveKey(password, salt, iterations, version);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        KeyPair keyPair = RsaCipher.generateKeyPair();
        account.put("salt", Base64Codec.encodeBase64(salt))
                .put("iterationCount", iterations)
                .put("protocolVersion", version)
                .put("passwordCheck", HashUtil.hash(securedPassword))
                .put("publicKey", Base64Codec.encodeBase64(RsaCipher.encodeKey(keyPair.getPublic())))
                .put("securedKeyPair", ZeroKnowledge.encryptPayload(password, securedPassword,
                        RsaCipher.encodeKeyPair(keyPair)));
        for (Object v : account.getJsonArray("volumes", new JsonArray())) {
            JsonObject volume = (JsonObject) v;
            if (!volume.containsKey("cipheredVolumeKey")) {
                volume.put("cipheredVolumeKey", Base64Codec.encodeBase64(RsaCipher.encryptOaepSha256(
                        keyPair.getPublic(), AesCipher.generateKey().getEncoded())));
            }
        }
    }

    private void save() {
        try {
            Files.writeString(dataFile, data.encodePrettily() + "\n");
        } catch (IOException e) {
            System.err.println("Could not write " + dataFile + ": " + e);
        }
    }

    private Router router() {
        Router root = Router.router(vertx);
        root.route().handler(ctx -> {
            ctx.addEndHandler(v -> System.out.println(ctx.request().method() + " " + ctx.request().uri()
                    + " -> " + ctx.response().getStatusCode()));
            ctx.next();
        });
        root.route().handler(BodyHandler.create(false));
        root.get("/v1/public/app-version").handler(ctx -> found(ctx, data.getJsonObject("appVersion")));
        root.get("/updater/*").handler(StaticHandler.create(FileSystemAccess.ROOT, Path.of("stubs/platform/updater").toAbsolutePath().toString()));

        Router api = Router.router(vertx);
        api.get("/auth/token").handler(this::preAuth);
        api.post("/auth/token").handler(this::login);
        api.post("/auth/2fa/verify").handler(this::loginWithCode);
        api.post("/auth/refresh").handler(this::refresh);
        api.get("/sso/organization-valid").handler(this::organizationValid);
        api.get("/white-label/:rebrandId").handler(ctx -> found(ctx,
                data.getJsonObject("whiteLabels", new JsonObject()).getJsonObject(ctx.pathParam("rebrandId"))));
        api.route().handler(this::authenticate);
        api.get("/auth/me").handler(this::me);
        api.get("/auth/ping").handler(ctx -> ctx.response()
                .putHeader(SESSION_TS_HEADER, sessionTs.get(session(ctx).email()).toString()).end());
        api.post("/auth/logout").handler(this::logout);
        api.post("/auth/2fa/operation-generate").handler(this::operationGenerate);
        api.post("/auth/2fa/operation-verify").handler(this::operationVerify);
        api.post("/analytics").handler(this::analytics);
        api.get("/analytics").handler(ctx -> json(ctx, 200, mine(ctx, analytics)));
        api.post("/notifications").handler(this::notification);
        api.get("/notifications").handler(ctx -> json(ctx, 200, mine(ctx, notifications)));
        api.post("/rollbacks").handler(this::createRollback);
        api.get("/rollbacks").handler(this::listRollbacks);
        api.patch("/volumes/:volumeId").handler(this::updateVolume);
        api.post("/caches/init").handler(ctx -> {
            JsonObject caches = new JsonObject();
            for (Object c : body(ctx).getJsonArray("caches", new JsonArray())) {
                caches.put(((JsonObject) c).getString("id"), c);
            }
            account(ctx).put("caches", caches);
            changed(ctx);
        });
        api.post("/caches").handler(ctx -> {
            JsonObject cache = body(ctx);
            caches(ctx).put(cache.getString("id"), cache);
            changed(ctx);
        });
        api.patch("/caches/:id").handler(ctx -> {
            JsonObject cache = caches(ctx).getJsonObject(ctx.pathParam("id"));
            if (cache == null) {
                error(ctx, 404, "CacheNotFound", "No such cache");
            } else {
                cache.mergeIn(body(ctx));
                changed(ctx);
            }
        });
        api.delete("/caches/:id").handler(ctx -> {
            if (caches(ctx).remove(ctx.pathParam("id")) == null) {
                error(ctx, 404, "CacheNotFound", "No such cache");
            } else {
                changed(ctx);
            }
        });
        api.route().failureHandler(ctx -> error(ctx, ctx.failure() instanceof DecodeException
                || ctx.failure() instanceof ClassCastException ? 400 : 500, "BadRequest", String.valueOf(ctx.failure())));
        root.route("/api/*").subRouter(api);
        return root;
    }

    // region auth

    private void preAuth(RoutingContext ctx) {
        JsonObject account = find(ctx.queryParams().get("email"));
        if (account == null) {
            error(ctx, 404, "UserNotFound", "No account with this email");
            return;
        }
        json(ctx, 200, new JsonObject()
                .put("salt", account.getString("salt"))
                .put("iterationCount", account.getInteger("iterationCount"))
                .put("protocolVersion", account.getInteger("protocolVersion"))
                .put("isExternalUser", account.getBoolean("isExternalUser", false)));
    }

    private void login(RoutingContext ctx) {
        JsonObject req = body(ctx);
        JsonObject account = find(req.getString("email"));
        String secured = req.getString("securedPassword");
        if (account == null || secured == null || !MessageDigest.isEqual(
                HashUtil.hash(secured).getBytes(StandardCharsets.UTF_8),
                account.getString("passwordCheck", "").getBytes(StandardCharsets.UTF_8))) {
            error(ctx, 401, "InvalidCredentials", "Invalid email or password");
            return;
        }
        if (account.getString("totpSecret") != null) {
            String nonce = newToken();
            nonces.put(nonce, new Pending(account.getString("email"), null, Instant.now().plus(NONCE_TTL)));
            json(ctx, 401, new JsonObject().put("status", 401).put("error", "2FARequired")
                    .put("message", "Two-factor authentication required").put("ts", Instant.now().toString())
                    .put("data", new JsonObject().put("nonce", nonce).put("method", "totp")
                            .put("deploymentId", deploymentId(ctx))));
            return;
        }
        issueTokens(ctx, account);
    }

    private void loginWithCode(RoutingContext ctx) {
        JsonObject req = body(ctx);
        JsonObject account = find(req.getString("email"));
        Pending pending = nonces.get(req.getString("nonce", ""));
        if (account == null || pending == null || pending.operation() != null
                || !pending.email().equalsIgnoreCase(account.getString("email"))
                || pending.expiresAt().isBefore(Instant.now())) {
            error(ctx, 401, "InvalidNonce", "Unknown or expired login");
        } else if (!checkCode(account, req.getString("otpCode"), req.getBoolean("isRecoveryCode", false))) {
            error(ctx, 400, "Invalid2FACode", "Invalid verification code");
        } else {
            nonces.remove(req.getString("nonce"));
            issueTokens(ctx, account);
        }
    }

    private void refresh(RoutingContext ctx) {
        String email = refreshTokens.remove(body(ctx).getString("refreshToken", ""));
        if (email == null || find(email) == null) {
            error(ctx, 401, "InvalidRefreshToken", "Unknown refresh token");
            return;
        }
        accessTokens.values().removeIf(s -> !refreshTokens.containsKey(s.refreshToken()));
        issueTokens(ctx, find(email));
    }

    private void issueTokens(RoutingContext ctx, JsonObject account) {
        String access = newToken();
        String refresh = newToken();
        Instant expiresAt = Instant.now().plus(TOKEN_TTL);
        accessTokens.put(access, new Session(account.getString("email"), refresh, expiresAt));
        refreshTokens.put(refresh, account.getString("email"));
        json(ctx, 200, new JsonObject().put("accessToken", access).put("refreshToken", refresh)
                .put("expiresIn", (int) TOKEN_TTL.toSeconds()).put("expiresAt", expiresAt.toString())
                .put("tokenType", "Bearer").put("deploymentId", deploymentId(ctx)));
    }

    /** The deployment id the client sends in its app-info header ("id=..;"), else a new one. */
    private static String deploymentId(RoutingContext ctx) {
        String info = ctx.request().getHeader(APP_INFO_HEADER);
        if (info != null) {
            for (String part : info.split(";")) {
                if (part.startsWith("id=") && part.length() > 3) {
                    return part.substring(3);
                }
            }
        }
        return "dep-" + UUID.randomUUID();
    }

    private void authenticate(RoutingContext ctx) {
        String header = ctx.request().getHeader("Authorization");
        Session session = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        if (session == null || session.expiresAt().isBefore(Instant.now()) || find(session.email()) == null) {
            error(ctx, 401, "Unauthorized", "Missing, unknown or expired access token");
            return;
        }
        ctx.put("session", session);
        ctx.next();
    }

    private void me(RoutingContext ctx) {
        JsonObject account = account(ctx);
        JsonArray volumes = account.getJsonArray("volumes", new JsonArray()).copy();
        // a volume may be rolled back as far as its retention days reach, and not before its allowed-from
        volumes.stream().map(v -> ((JsonObject) v).getJsonObject("rollbackConf")).filter(r -> r != null && r.getInteger("retentionDays", 0) > 0)
                .forEach(r -> r.put("allowedFrom", Math.max(r.getLong("allowedFrom", 0L), System.currentTimeMillis() - r.getInteger("retentionDays") * 86_400_000L)));
        JsonObject info = new JsonObject()
                .put("client", account.getJsonObject("client", new JsonObject()))
                .put("user", account.getJsonObject("user", new JsonObject()).copy().put("email", account.getString("email")))
                .put("volumes", volumes)
                .put("ts", sessionTs.get(session(ctx).email()).toString());
        byte[] ciphered = RsaCipher.encrypt(RsaCipher.loadPublicKey(account.getString("publicKey")),
                info.encode().getBytes(StandardCharsets.UTF_8));
        json(ctx, 200, new JsonObject().put("cipheredInfo", Base64Codec.encodeBase64(ciphered))
                .put("securedKeyPair", account.getString("securedKeyPair")));
    }

    private void logout(RoutingContext ctx) {
        String token = ctx.request().getHeader("Authorization").substring(7);
        refreshTokens.remove(accessTokens.remove(token).refreshToken());
        ctx.response().setStatusCode(204).end();
    }

    private void operationGenerate(RoutingContext ctx) {
        JsonObject account = account(ctx);
        String operation = body(ctx).getString("operationId");
        if (account.getString("totpSecret") == null) {
            error(ctx, 400, "2FADisabled", "Two-factor authentication is not enabled");
        } else if (operation == null) {
            error(ctx, 400, "BadRequest", "operationId is required");
        } else {
            String nonce = newToken();
            nonces.put(nonce, new Pending(account.getString("email"), operation, Instant.now().plus(NONCE_TTL)));
            json(ctx, 200, new JsonObject().put("nonce", nonce).put("method", "totp"));
        }
    }

    private void operationVerify(RoutingContext ctx) {
        JsonObject req = body(ctx);
        JsonObject account = account(ctx);
        Pending pending = nonces.get(req.getString("nonce", ""));
        if (account.getString("totpSecret") == null) {
            error(ctx, 400, "2FADisabled", "Two-factor authentication is not enabled");
        } else if (pending == null || pending.operation() == null || !pending.email().equals(account.getString("email"))
                || pending.expiresAt().isBefore(Instant.now())) {
            error(ctx, 400, "InvalidNonce", "Unknown or expired operation");
        } else if (!checkCode(account, req.getString("otpCode"), req.getBoolean("isRecoveryCode", false))) {
            error(ctx, 400, "Invalid2FACode", "Invalid verification code");
        } else {
            nonces.remove(req.getString("nonce"));
            ctx.response().setStatusCode(204).end();
        }
    }

    /**
     * A recovery code from the account's list is used up; otherwise the code must be the RFC 6238
     * TOTP (HMAC-SHA1, 30 s, 6 digits) of the account's Base32 secret, one step of drift allowed.
     */
    private boolean checkCode(JsonObject account, String code, boolean recovery) {
        if (code == null) {
            return false;
        }
        if (recovery) {
            JsonArray codes = account.getJsonArray("recoveryCodes", new JsonArray());
            boolean used = codes.remove(code);
            if (used) {
                save();
            }
            return used;
        }
        byte[] key = BaseEncoding.base32().omitPadding().decode(
                account.getString("totpSecret").replace(" ", "").replace("=", "").toUpperCase(Locale.ROOT));
        long step = Instant.now().getEpochSecond() / 30;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(key, s).equals(code)) {
                return true;
            }
        }
        return false;
    }

    static String totp(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = h[h.length - 1] & 0xf;
            int bin = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region account data

    /**
     * Keeps the request and answers each entry and series with a status: 200 for the account's
     * volumes and caches, 404 for ids the account doesn't have.
     */
    private void analytics(RoutingContext ctx) {
        JsonObject req = body(ctx);
        analytics.add(new JsonObject().put("email", session(ctx).email())
                .put("receivedAt", Instant.now().toString()).put("request", req));
        JsonObject answer = new JsonObject();
        for (String kind : new String[]{"volumes", "throughputs", "queues", "caches"}) {
            JsonArray out = new JsonArray();
            for (Object o : req.getJsonArray(kind, new JsonArray())) {
                JsonObject item = (JsonObject) o;
                boolean cache = kind.equals("caches");
                String idKey = cache ? "cacheId" : "volumeId";
                String id = item.getString(idKey);
                boolean known = cache ? caches(ctx).containsKey(id) : volume(ctx, id) != null;
                JsonObject status = new JsonObject().put("isSuccess", known).put("status", known ? 200 : 404);
                if (!known) {
                    status.put("error", cache ? "CacheNotFound" : "VolumeNotFound");
                }
                JsonObject entry = new JsonObject().put(idKey, id);
                if (kind.equals("volumes")) {
                    entry.put("response", status);
                } else {
                    item.fieldNames().stream().filter(k -> !k.equals(idKey) && item.getValue(k) != null)
                            .forEach(k -> entry.put(k, status.copy()));
                }
                out.add(entry);
            }
            answer.put(kind, out);
        }
        json(ctx, 200, answer);
    }

    private void notification(RoutingContext ctx) {
        JsonObject req = body(ctx);
        if (!NOTIFICATION_TYPES.contains(req.getString("type", ""))) {
            error(ctx, 400, "BadRequest", "Unknown notification type");
            return;
        }
        notifications.add(req.copy().put("email", session(ctx).email()).put("receivedAt", Instant.now().toString()));
        ctx.response().setStatusCode(204).end();
    }

    private void createRollback(RoutingContext ctx) {
        JsonObject req = body(ctx);
        if (volume(ctx, req.getString("volumeId")) == null) {
            error(ctx, 404, "VolumeNotFound", "No such volume");
            return;
        }
        JsonArray rollbacks = account(ctx).getJsonArray("rollbacks");
        if (rollbacks == null) {
            rollbacks = new JsonArray();
            account(ctx).put("rollbacks", rollbacks);
        }
        rollbacks.add(req.copy().put("email", session(ctx).email()));
        save();
        ctx.response().setStatusCode(204).end();
    }

    private void listRollbacks(RoutingContext ctx) {
        String volumeId = ctx.queryParams().get("volumeId");
        if (volumeId == null) {
            error(ctx, 400, "BadRequest", "volumeId is required");
            return;
        }
        JsonArray list = new JsonArray();
        account(ctx).getJsonArray("rollbacks", new JsonArray()).stream()
                .filter(r -> volumeId.equals(((JsonObject) r).getString("volumeId"))).forEach(list::add);
        json(ctx, 200, new JsonObject().put("rollbackInfoList", list));
    }

    /** Sets isMounted and the app version, and drops the handled grantees from the pending ones. */
    private void updateVolume(RoutingContext ctx) {
        JsonObject volume = volume(ctx, ctx.pathParam("volumeId"));
        if (volume == null) {
            error(ctx, 404, "VolumeNotFound", "No such volume");
            return;
        }
        JsonObject req = body(ctx);
        if (req.getBoolean("isMounted") != null) {
            volume.put("isMounted", req.getBoolean("isMounted"));
        }
        if (req.getString("appVersion") != null) {
            volume.put("appVersion", req.getString("appVersion"));
        }
        JsonArray handled = req.getJsonArray("handledGrantees", new JsonArray());
        JsonArray pending = volume.getJsonArray("pendingGrantees");
        if (pending != null) {
            volume.put("pendingGrantees", new JsonArray(pending.stream()
                    .filter(g -> !handled.contains(((JsonObject) g).getString("userId"))).toList()));
        }
        changed(ctx);
    }

    private void organizationValid(RoutingContext ctx) {
        String name = ctx.queryParams().get("name");
        if (name == null) {
            error(ctx, 400, "BadRequest", "name is required");
            return;
        }
        boolean valid = data.getJsonArray("ssoOrganizations", new JsonArray()).stream()
                .anyMatch(o -> name.equalsIgnoreCase(String.valueOf(o)));
        json(ctx, 200, new JsonObject().put("valid", valid));
    }

    // endregion

    // region helpers

    private JsonObject find(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
    }

    private static Session session(RoutingContext ctx) {
        return ctx.get("session");
    }

    private JsonObject account(RoutingContext ctx) {
        return find(session(ctx).email());
    }

    private JsonObject volume(RoutingContext ctx, String volumeId) {
        return account(ctx).getJsonArray("volumes", new JsonArray()).stream().map(JsonObject.class::cast)
                .filter(v -> v.getString("id", "").equals(volumeId)).findFirst().orElse(null);
    }

    private JsonObject caches(RoutingContext ctx) {
        JsonObject caches = account(ctx).getJsonObject("caches");
        if (caches == null) {
            caches = new JsonObject();
            account(ctx).put("caches", caches);
        }
        return caches;
    }

    private static JsonArray mine(RoutingContext ctx, JsonArray all) {
        JsonArray list = new JsonArray();
        all.stream().filter(e -> session(ctx).email().equals(((JsonObject) e).getString("email"))).forEach(list::add);
        return list;
    }

    /** The account changed: newer session timestamp (so ping makes the client refetch), file written. */
    private void changed(RoutingContext ctx) {
        sessionTs.put(session(ctx).email(), Instant.now());
        save();
        ctx.response().setStatusCode(204).end();
    }

    private static JsonObject body(RoutingContext ctx) {
        JsonObject body = ctx.body().asJsonObject();
        return body == null ? new JsonObject() : body;
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return BaseEncoding.base64Url().omitPadding().encode(bytes);
    }

    private static void found(RoutingContext ctx, JsonObject value) {
        if (value == null) {
            error(ctx, 404, "NotFound", "Not found");
        } else {
            json(ctx, 200, value);
        }
    }

    private static void json(RoutingContext ctx, int status, Object body) {
        ctx.response().setStatusCode(status).putHeader("Content-Type", "application/json")
                .end(body instanceof JsonArray a ? a.encode() : ((JsonObject) body).encode());
    }

    private static void error(RoutingContext ctx, int status, String error, String message) {
        json(ctx, status, new JsonObject().put("status", status).put("error", error)
                .put("message", message).put("ts", Instant.now().toString()));
    }

    // endregion
}
