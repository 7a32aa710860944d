package io.zalnetia;

import io.zalnetia.backend.service.ActionsApi;
import io.zalnetia.backend.service.AdvancedSettingsApi;
import io.zalnetia.backend.service.AnalyticsApi;
import io.zalnetia.backend.service.AppVersionApi;
import io.zalnetia.backend.service.AuthApi;
import io.zalnetia.backend.service.CachesApi;
import io.zalnetia.backend.service.CertificatesApi;
import io.zalnetia.backend.service.InterfacesApi;
import io.zalnetia.backend.service.JobsApi;
import io.zalnetia.backend.service.ObjectsApi;
import io.zalnetia.backend.service.PrivateNodesApi;
import io.zalnetia.backend.service.RollbackApi;
import io.zalnetia.backend.service.VolumesApi;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.events.ConnectedEvent;
import io.zalnetia.common.model.events.ServerEvent;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.file.FileSystemOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.SocketAddress;
import io.vertx.ext.bridge.BridgeEventType;
import io.vertx.ext.bridge.PermittedOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.handler.sockjs.BridgeEvent;
import io.vertx.ext.web.handler.sockjs.SockJSBridgeOptions;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.openapi.RouterBuilder;
import io.vertx.ext.web.openapi.RouterBuilderOptions;
import io.vertx.serviceproxy.ServiceBinder;
import io.vertx.serviceproxy.ServiceException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jnr.posix.util.Platform;

/**
 * Serves the OpenAPI routes, the download routes, the SockJS event bus bridge and the static UI.
 * deploy() creates DEPLOY_INSTANCES copies, and each builds its own router and consumers on the
 * same port.
 */
public class BackendVerticle extends AbstractVerticle {
    /**
     * Each instance calls registerServices, so every service address ends up with this many
     * consumers.
     */
    private final static int                          DEPLOY_INSTANCES        = 2;
    private final static String                       TO_SERVER_ADDRESS       = "to.server";
    private final static String                       TO_CLIENT_ANY_ADDRESS   = "to.client.any";
    private final static String                       TO_CLIENT_GUI_ADDRESS           = "to.client.gui";
    private final static String                       TO_CLIENT_UPDATER_ADDRESS      = "to.client.updater";
    /**
     * Matches every to.client.* address, so a new client address is permitted outbound without
     * changing the bridge options.
     */
    private final static String                       TO_CLIENT_ADDRESS_REGEX = "to\\.client\\..+";
    private final static String                       CACHE_DIR_NAME          = "cache";

    /**
     * Outside a container, the server binds to localhost and enforces the Host check. In a
     * container it binds all interfaces and skips the Host check, but the Origin check still
     * applies.
     */
    private final static boolean                      RESTRICT_TO_LOCALHOST   = !AppPaths.isInContainer();

    /**
     * Used both as the publish send timeout and as the bridge reply timeout.
     */
    private final static Duration                     REPLY_TIMEOUT           = Duration.ofMinutes(2);

    private              HttpServer                   httpServer;
    private              Router                       router;
    private final static List<Router>                 routers                 = new CopyOnWriteArrayList<>();
    private              MessageConsumer<JsonObject>  authApiConsumer;
    private              MessageConsumer<JsonObject>  volumesApiConsumer;
    private              MessageConsumer<JsonObject>  analyticsApiConsumer;
    private              MessageConsumer<JsonObject>  appVersionApiConsumer;
    private              MessageConsumer<JsonObject>  advancedSettingsApiConsumer;
    private              MessageConsumer<JsonObject>  cachesApiConsumer;
    private              MessageConsumer<JsonObject>  interfacesApiConsumer;
    private              MessageConsumer<JsonObject>  objectsApiConsumer;
    private              MessageConsumer<JsonObject>  privateNodesApiConsumer;
    private              MessageConsumer<JsonObject>  certificatesApiConsumer;
    private              MessageConsumer<JsonObject>  jobsApiConsumer;
    private              MessageConsumer<JsonObject>  rollbackApiConsumer;
    private              MessageConsumer<JsonObject>  actionsApiConsumer;
    private final        ZalnetiaSession       session;
    /**
     * Copy-on-write, so forEach in closeBridgeClients works on a snapshot while bridge events add
     * or remove entries. One list for all deployed instances: a client's socket lands on any of
     * them, while the session holds only one.
     */
    private final static List<ClientConnection>       bridgeClients           = new CopyOnWriteArrayList<>();

    public BackendVerticle(ZalnetiaSession session) {
        this.session = session;
    }

    private void registerServices() {
        // Debug info makes a ServiceException carry cause details, which the failure handler in
        // start() returns or logs.
        ServiceBinder binder = new ServiceBinder(vertx).setIncludeDebugInfo(true);

        Loggers.systemLogger.info("Binding backend services");
        AuthApiImpl authService = new AuthApiImpl(session);
        authApiConsumer = binder.setAddress("authApi.zalnetia").register(AuthApi.class, authService);

        VolumesApiImpl volumesService = new VolumesApiImpl(session);
        volumesApiConsumer = binder.setAddress("volumesApi.zalnetia").register(VolumesApi.class, volumesService);

        AnalyticsApiImpl analyticsService = new AnalyticsApiImpl(session);
        analyticsApiConsumer = binder.setAddress("analyticsApi.zalnetia").register(AnalyticsApi.class, analyticsService);

        AppVersionApiImpl appVersionService = new AppVersionApiImpl(session);
        appVersionApiConsumer = binder.setAddress("appVersionApi.zalnetia").register(AppVersionApi.class, appVersionService);

        AdvancedSettingsApiImpl advancedSettingsService = new AdvancedSettingsApiImpl(session);
        advancedSettingsApiConsumer = binder.setAddress("advancedSettingsApi.zalnetia").register(AdvancedSettingsApi.class, advancedSettingsService);

        CachesApiImpl cachesService = new CachesApiImpl(session);
        cachesApiConsumer = binder.setAddress("cachesApi.zalnetia").register(CachesApi.class, cachesService);

        InterfaceSettingsApiImpl interfaceSettingsService = new InterfaceSettingsApiImpl(session);
        interfacesApiConsumer = binder.setAddress("interfacesApi.zalnetia").register(InterfacesApi.class, interfaceSettingsService);

        ObjectsApiImpl objectsService = new ObjectsApiImpl(session);
        objectsApiConsumer = binder.setAddress("objectsApi.zalnetia").register(ObjectsApi.class, objectsService);

        PrivateNodesService privateNodesService = new PrivateNodesService(session);
        privateNodesApiConsumer = binder.setAddress("privateNodesApi.zalnetia").register(PrivateNodesApi.class, privateNodesService);

        CertificatesApiImpl certificatesService = new CertificatesApiImpl(session);
        certificatesApiConsumer = binder.setAddress("certificatesApi.zalnetia").register(CertificatesApi.class, certificatesService);

        JobsApiImpl jobsService = new JobsApiImpl(session);
        jobsApiConsumer = binder.setAddress("jobsApi.zalnetia").register(JobsApi.class, jobsService);

        RollbackApiImpl rollbackService = new RollbackApiImpl(session);
        rollbackApiConsumer = binder.setAddress("rollbackApi.zalnetia").register(RollbackApi.class, rollbackService);

        UserActionsApiImpl actionsService = new UserActionsApiImpl(session);
        actionsApiConsumer = binder.setAddress("actionsApi.zalnetia").register(ActionsApi.class, actionsService);
    }

    /**
     * Publish delivers to every handler on the address, including bridged clients. No reply is
     * expected.
     */
    public void publishEvent(ServerEvent event, String address) {
        vertx.eventBus().publish(
                address,
                event.toJson(),
                new DeliveryOptions().setSendTimeout(REPLY_TIMEOUT.toMillis())
        );
    }

    public void publishToAllClients(ServerEvent event) {
        publishEvent(event, TO_CLIENT_ANY_ADDRESS);
    }

    public void publishToGuiClients(ServerEvent event) {
        publishEvent(event, TO_CLIENT_GUI_ADDRESS);
    }

    public void publishToUpdaterClients(ServerEvent event) {
        publishEvent(event, TO_CLIENT_UPDATER_ADDRESS);
    }

    private String addressOf(BridgeEvent event) {
        return event.getRawMessage().getString("address");
    }

    /**
     * Clears every route, not only the bridge, so no new registrations arrive while the sockets
     * close. The HTTP API stops routing as well.
     */
    public void closeBridgeClients() {
        routers.forEach(Router::clear);
        bridgeClients.forEach(connection -> connection.getSocket().close());
        bridgeClients.clear();
    }

    private void configureWebSockets(Router router) {
        PermittedOptions inboundPermitted = new PermittedOptions().setAddress(TO_SERVER_ADDRESS);
        PermittedOptions outboundPermitted = new PermittedOptions().setAddressRegex(TO_CLIENT_ADDRESS_REGEX);
        SockJSBridgeOptions bridgeOptions = new SockJSBridgeOptions()
                .setReplyTimeout(REPLY_TIMEOUT.toMillis())
                .addInboundPermitted(inboundPermitted)
                .addOutboundPermitted(outboundPermitted);

        SockJSHandler sockJSHandler = SockJSHandler.create(vertx);
        router.route("/eventbus/*").subRouter(sockJSHandler.bridge(bridgeOptions, be -> {
            Loggers.systemLogger.debug("Type: {} Message : {} URI : {}", be.type(), be.getRawMessage(),
                    be.socket().uri());
            // REGISTER records the connection. REGISTERED fires once the client handler exists, so
            // the ConnectedEvent published next can reach it. Every other client on that address
            // also receives it.
            if (be.type() == BridgeEventType.REGISTER) {
                String address = addressOf(be);
                bridgeClients.add(new ClientConnection(be.socket(), address, Instant.now()));
            } else if (be.type() == BridgeEventType.REGISTERED) {
                String address = addressOf(be);
                publishEvent(new ConnectedEvent(address) , address);
            } else if (be.type() == BridgeEventType.UNREGISTER) {
                String address = addressOf(be);
                SocketAddress remoteAddress = be.socket().remoteAddress();
                // Matches both the remote socket and the address. A socket registered on several
                // addresses loses only the entry being unregistered.
                bridgeClients.removeIf(it -> {
                    return it.getSocket().remoteAddress().equals(remoteAddress) &&
                            it.getName().equals(address);
                });
            }

            // all AUTHORISED actions are accepted
            be.complete(true);
        }));
    }

    private static Handler<RoutingContext> hostAndOriginGuard(int port) {
        Set<String> allowedHosts = Set.of(
                "localhost:" + port,
                "127.0.0.1:" + port,
                "[::1]:" + port
        );
        return rc -> {
            // DNS rebinding protection
            String host = rc.request().getHeader(HttpHeaders.HOST);
            // A missing Host is rejected only when restricted to localhost.
            if (RESTRICT_TO_LOCALHOST && (host == null || !allowedHosts.contains(host))) {
                rejectRequest(rc, "Host", host);
                return;
            }
            // CSRF protection
            String origin = rc.request().getHeader(HttpHeaders.ORIGIN);
            // When Host is absent, which is only possible in container mode, only the dev origin
            // can pass.
            if (origin != null) {
                boolean authorized =
                        (host != null && (origin.equals("http://" + host) || origin.equals("https://" + host)))
                                || (ZalnetiaEnv.DEV_MODE.asBool() && origin.equals(DEV_ORIGIN));
                if (!authorized) {
                    rejectRequest(rc, "Origin", origin);
                    return;
                }
            }
            rc.next();
        };
    }

    private static void rejectRequest(RoutingContext rc, String type, String value) {
        Loggers.systemLogger.warn("Rejected a {} {} request with {} '{}'", rc.request().method(), rc.request().path(), type, value);
        // Rejections get 403 with an empty body, so nothing about the server is revealed.
        rc.response().setStatusCode(403).end();
    }

    private final static String DEV_ORIGIN = "http://localhost:5555";
    @Override
    public void start(Promise<Void> promise) {
        // The port must match the one the CLI client reads from PortConfig.
        int port = PortConfig.getBackendPort();
        // Restricted mode binds only the "localhost" interface. Otherwise the wildcard address
        // listens on all interfaces.
        SocketAddress socketAddress = RESTRICT_TO_LOCALHOST ?
                SocketAddress.inetSocketAddress(port, "localhost") :
                SocketAddress.inetSocketAddress(new InetSocketAddress(port));

        // Services are bound before the spec is loaded, so their event bus consumers exist before
        // routes forward to them.
        registerServices();

        Loggers.systemLogger.info("Configuring routes from openAPI file");
        // Route set-up happens in this callback. Every failure path fails the start promise, which
        // fails the deployment.
        RouterBuilder.create(vertx, "openAPI.yaml", asyncResult -> {
            try {
                if (asyncResult.succeeded()) {
                    RouterBuilder routerBuilder = asyncResult.result();
                    // Security handlers are not required, so security schemes declared in the spec
                    // do not stop router creation.
                    routerBuilder.setOptions(new RouterBuilderOptions()
                            .setRequireSecurityHandlers(false)
                            .setMountResponseContentTypeHandler(true));
                    // Operations whose spec extensions name an event bus address are forwarded to
                    // the service bound there in registerServices.
                    routerBuilder.mountServicesFromExtensions();
                    router = Router.router(vertx);
                    routers.add(router);
                    // Registered first, so the guard runs before CORS, downloads, the API, the
                    // bridge and static files.
                    router.route().handler(hostAndOriginGuard(port));
                    if (ZalnetiaEnv.DEV_MODE.asBool()) {
                        // CORS exists only in dev mode and is only invoked for requests from
                        // DEV_ORIGIN.
                        CorsHandler corsHandler = CorsHandler.create()
                                .addOrigin(DEV_ORIGIN)
                                .allowedMethod(HttpMethod.GET)
                                .allowedMethod(HttpMethod.POST)
                                .allowedMethod(HttpMethod.PUT)
                                .allowedMethod(HttpMethod.PATCH)
                                .allowedMethod(HttpMethod.DELETE)
                                .allowedMethod(HttpMethod.OPTIONS)
                                .allowCredentials(true)
                                .allowedHeader("Access-Control-Allow-Method")
                                .allowedHeader("Access-Control-Allow-Origin")
                                .allowedHeader("Access-Control-Allow-Credentials")
                                .allowedHeader("Content-Type");

                        // `route()` matches all requests, CORS is only applied to the dev origin
                        router.route().handler(rc -> {
                            String origin = rc.request().getHeader(HttpHeaders.ORIGIN);
                            if (DEV_ORIGIN.equals(origin)) {
                                corsHandler.handle(rc);
                            } else {
                                rc.next();
                            }
                        });
                    }

                    // Register /download routes
                    router.route(HttpMethod.GET, "/download/job-reports/:job_report_id/success-log")
                            .handler(new LogReportHandler(session,JobProgress.LogType.SUCCESS))
                            .failureHandler(new FailureHandler(session));
                    // Download routes come before the static catch-all, and each has its own
                    // failure handler.
                    router.route(HttpMethod.GET, "/download/job-reports/:job_report_id/error-log")
                            .handler(new LogReportHandler(session, JobProgress.LogType.ERROR))
                            .failureHandler(new FailureHandler(session));
                    router.route(HttpMethod.GET, "/download/action-logs/:action_id/log")
                            .handler(new ActionLogHandler(session))
                            .failureHandler(new FailureHandler(session));
                    router.route(HttpMethod.GET, "/download/log-report/:log_name/log")
                            .handler(new LogFileHandler(session))
                            .failureHandler(new FailureHandler(session));
                    router.route(HttpMethod.GET, "/download/logs")
                            .handler(new LogExportHandler(session, vertx))
                            .failureHandler(new FailureHandler(session));

                    Router subRouter = routerBuilder.createRouter();
                    router.route("/api/*").subRouter(subRouter);
                    Loggers.systemLogger.info("Configuring web sockets");
                    configureWebSockets(router);
                    // Matches "/index.html", "/" or an empty path. It only adds no-cache and
                    // continues, so the static routes below still serve the file.
                    router.routeWithRegex("^(\\/index\\.html|\\/$|$)")
                            .handler(ctx -> {
                                // Disable caching of the UI html
                                ctx.response().putHeader("Cache-Control", "no-cache, max-age=0, must-revalidate");
                                ctx.next();
                            });
                    // The lookahead excludes /api/, /eventbus/ and /download/. Any other path is
                    // tried as a static file, and if none is found it falls through to index.html,
                    // so front-end routes load the UI.
                    router.routeWithRegex("^(?!(\\/api\\/|\\/eventbus\\/|\\/download\\/)).*")
                            // Handler to serve static files
                            .handler(StaticHandler.create())
                            // Handler to serve frontend
                            .handler(ctx -> ctx.response().sendFile("webroot/index.html")
                                    .onFailure(e -> {
                                        // If index.html cannot be sent, the client gets a 500 with
                                        // the error text.
                                        ctx.response()
                                                .setStatusCode(500)
                                                .end("Something went wrong! The software agent server is not working properly!\n" +
                                                        "Error: " + e.getMessage());
                                        Loggers.systemLogger.error(e.getMessage(), e);
                                    }))
                            .failureHandler(ctx -> {
                                Loggers.systemLogger.error("Cannot serve static file, status {}", ctx.statusCode(), ctx.failure());
                                ctx.response().setStatusCode(ctx.statusCode() != -1 ? ctx.statusCode() : 500).end();
                            });

                    // Catch-all failure handler. A ServiceException with a code other than -1
                    // keeps its status and returns its debug info as the body. Every other failure
                    // becomes a generic 500 ApiError.
                    router
                            .route()
                            .failureHandler(failureContext -> {
                                if (failureContext.failure() instanceof ServiceException service
                                        && service.failureCode() != -1) {
                                    failureContext.response().setStatusCode(service.failureCode()).end(service.getDebugInfo().encode());
                                } else {
                                    String message = "Internal error !! Something went wrong";
                                    ApiError apiError = new ApiError(500, null, null, message);
                                    failureContext.response().setStatusCode(500).end(apiError.toJson().encode());
                                    // log exception
                                    Loggers.systemLogger.error(message, failureContext.failure());
                                    if (failureContext.failure() instanceof ServiceException serviceException
                                            && serviceException.getDebugInfo() != null) {
                                        if (serviceException.getDebugInfo().getValue("causeStackTrace") instanceof JsonArray array) {
                                            // Rebuilds a Java-style stack trace. Frames [a, b] log
                                            // as "Name: msg", then a line "        at a", then a
                                            // line "        at b".
                                            Loggers.systemLogger.error("EXCEPTION-DEBUG:{}{}: {}{}",
                                                    System.lineSeparator(),
                                                    serviceException.getDebugInfo().getValue("causeName"),
                                                    serviceException.getDebugInfo().getValue("causeMessage"),
                                                    array.stream()
                                                            .map(Objects::toString)
                                                            .collect(Collectors.joining(
                                                                            System.lineSeparator() + "        at ",
                                                                            System.lineSeparator() + "        at ",
                                                                            "")
                                                                    )
                                            );
                                        } else {
                                            Loggers.systemLogger.error("EXCEPTION-DEBUG: {}", serviceException.getDebugInfo().encodePrettily());
                                        }
                                    }

                                }
                            });
                    // last() keeps this 404 handler behind every other route, so it runs only when
                    // nothing else ended the request.
                    router.route()
                            .last()
                            .handler(ctx -> {
                                String requestURI = ctx.request().uri();
                                String httpMethod = ctx.request().method().toString();
                                ApiError apiError = new ApiError(404, null,
                                        null, "Resource not found %s '%s'", httpMethod, requestURI);
                                ctx.response().putHeader("Content-Type", "application/json")
                                        .setStatusCode(404).end(apiError.toJson().encode());
                                Loggers.systemLogger.warn(apiError.getMessage());
                            });
                    httpServer = vertx.createHttpServer().requestHandler(router);
                    Loggers.systemLogger.info("Starting backend server");
                    // Start the server listening
                    httpServer.listen(socketAddress, result -> {
                        if (result.succeeded()) {
                            Loggers.systemLogger.info("Backend server listening on {}", socketAddress);
                            // The session gets the event bus handle only after listening succeeds.
                            // This runs once per deployed instance.
                            session.setEventBus(this);
                            promise.complete();
                        } else {
                            promise.fail(result.cause());
                        }
                    });
                } else {
                    promise.fail(asyncResult.cause());
                }
            } catch (Throwable t) {
                Loggers.systemLogger.error("Cannot initialize backend server", t);
                // The promise gets only the message. The full stack trace is logged just above.
                promise.fail(t.getMessage());
            }
        });
    }

    @Override
    public void stop() {
        // Closes the server and unregisters each consumer without waiting for any of them to
        // finish.
        routers.remove(router);
        httpServer.close();
        authApiConsumer.unregister();
        volumesApiConsumer.unregister();
        analyticsApiConsumer.unregister();
        appVersionApiConsumer.unregister();
        advancedSettingsApiConsumer.unregister();
        cachesApiConsumer.unregister();
        interfacesApiConsumer.unregister();
        objectsApiConsumer.unregister();
        privateNodesApiConsumer.unregister();
        certificatesApiConsumer.unregister();
        jobsApiConsumer.unregister();
        rollbackApiConsumer.unregister();
        actionsApiConsumer.unregister();
    }

    /**
     * Blocks the caller until deployment finishes. A failed deployment is logged and then rethrown
     * from join as a CompletionException.
     */
    public static Vertx deploy(ZalnetiaSession session) {
        Loggers.systemLogger.info("Initializing backend server");
        Vertx vertx;
        if (Platform.IS_WINDOWS) {
            try {
                Loggers.systemLogger.info("Cleaning folder '{}'", AppDirs.getWebDir());
                // A failed cleanup is only logged, and the file cache is still placed under the
                // same folder.
                CommonUtils.deleteRecursively(AppDirs.getWebDir());
            } catch (IOException e) {
                Loggers.systemLogger.error("Cannot delete vertx cache", e);
            }
            String cacheDir = AppDirs.getWebDir().resolve(CACHE_DIR_NAME).toString();
            FileSystemOptions options = new FileSystemOptions().setFileCacheDir(cacheDir);
            VertxOptions vertxOptions = new VertxOptions().setFileSystemOptions(options);
            vertx = Vertx.vertx(vertxOptions);
        } else {
            vertx = Vertx.vertx();
        }
        vertx.exceptionHandler(th -> Loggers.systemLogger.error("Vertx error!", th));
        DeploymentOptions verticleOpts = new DeploymentOptions();
        verticleOpts.setInstances(DEPLOY_INSTANCES);
        // The supplier builds a fresh verticle for each instance. All instances share the one
        // session.
        vertx.deployVerticle(() -> new BackendVerticle(session), verticleOpts)
                .onComplete(r -> {
                    if (r.succeeded()) {
                        Loggers.systemLogger.info("Backend server successfully deployed");
                    } else {
                        Loggers.systemLogger.error("Cannot deploy app server", r.cause());
                    }
                })
                .toCompletionStage()
                .toCompletableFuture()
                .join();
        return vertx;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ClientConnection> getBridgeClients(){
        return bridgeClients;
    }
}
