/*
 * Routes event-bus requests to a CachesApi service and sends each result back as the reply to the
 * original message. handle reads the "action" header and rebuilds a ServiceRequest from the
 * message's "context" object. It pulls arguments out of the request's params with the static
 * search helpers, calls the matching service method and replies with the response JSON or a
 * ServiceException. When the handler is built as non-top-level with a timeout other than -1, a
 * periodic timer compares the time since the last handled action with the timeout and closes the
 * handler once it is idle too long. handle refreshes that idle clock through accessed.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.cache.CacheLocationInfo;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.cache.ShareMountConfig;
import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.serviceproxy.HelperUtils;
import io.vertx.serviceproxy.ProxyHandler;
import io.vertx.serviceproxy.ServiceException;
import io.vertx.serviceproxy.ServiceExceptionMessageCodec;

import java.util.Optional;

/**
 * Event-bus handler for one CachesApi instance. All state besides the final fields is the idle
 * timestamp shared between handle and the timer callback.
 */
public class CachesApiVertxProxyHandler extends ProxyHandler {

    /**
     * Measured in seconds, not milliseconds: 5 * 60 = 300 seconds, which checkTimedOut later
     * multiplies into nanoseconds.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 

    /**
     * Used both to register the exception codec and to start and cancel the idle timer.
     */
    private final Vertx vertx;
    /**
     * Receives every dispatched call, and its result handlers produce the replies.
     */
    private final CachesApi service;
    /**
     * Id of the periodic idle check, or -1 when no timer was started; close uses -1 to skip
     * cancelling.
     */
    private final long timerID;
    /**
     * A System.nanoTime reading, so it is only meaningful as a difference against another nanoTime
     * value, as checkTimedOut uses it.
     */
    private long lastAccessed;
    /**
     * Idle limit in seconds; -1 turns the idle timer off entirely.
     */
    private final long timeoutSeconds;
    /**
     * Chooses whether failure replies built here and by HelperUtils carry debug details generated
     * from the thrown exception.
     */
    private final boolean includeDebugInfo;

    /**
     * Uses the 300-second default, but the chain passes topLevel = true, so no idle timer is
     * started.
     */
    public CachesApiVertxProxyHandler(Vertx vertx, CachesApi service){
        this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * Always passes topLevel = true, so timeoutInSecond is stored but the idle timer is never
     * started from this path.
     */
    public CachesApiVertxProxyHandler(Vertx vertx, CachesApi service, long timeoutInSecond){
        this(vertx, service, true, timeoutInSecond);
    }

    /**
     * Debug info is off here. Only this constructor and the five-argument one let a caller pass
     * topLevel = false, which is needed to get an idle timer.
     */
    public CachesApiVertxProxyHandler(Vertx vertx, CachesApi service, boolean topLevel, long timeoutSeconds){
        this(vertx, service, topLevel, timeoutSeconds, false);
    }

    /**
     * Sets the fields, registers the exception codec, decides whether to start the idle timer,
     * then stamps the first access time.
     */
    public CachesApiVertxProxyHandler(Vertx vertx, CachesApi service, boolean topLevel, long timeoutSeconds, boolean includeDebug) {
        this.vertx = vertx;
        this.service = service;
        this.includeDebugInfo = includeDebug;
        this.timeoutSeconds = timeoutSeconds;
        try{
            // ServiceException replies can only cross the event bus with this codec. Vert.x throws
            // IllegalStateException when a default codec for the class already exists, so a second
            // handler on the same Vertx ignores that error and keeps the first registration.
            this.vertx.eventBus().registerDefaultCodec(ServiceException.class, new ServiceExceptionMessageCodec());
        } catch(IllegalStateException ex){}
        // The timer runs only for non-top-level handlers with a real timeout; every other
        // combination stores -1 as the timer id.
        if(timeoutSeconds != -1 && !topLevel) {
            // Checks run every half timeout in milliseconds, capped at 10 seconds. For 4 s the
            // period is 4 * 1000 / 2 = 2000 ms. For 300 s it would be 150000 ms, cut to 10000. A
            // handler can therefore outlive its timeout by up to one period.
            long period = timeoutSeconds * 1000 / 2;
            if(period > 10000){
                period = 10000;
            }
            this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
        } else {
            timerID = -1;
        }
        // Starts the idle clock at construction. Without it lastAccessed would be 0, which is not
        // a real nanoTime reading, and the first check could close the handler at once.
        accessed();
    }

    /**
     * Timer callback; the timer id argument is not needed because timerID holds it.
     */
    private void checkTimedOut(long id) {
        long now = System.nanoTime();
        // Converts seconds to nanoseconds, so 300 s becomes 300 * 1000000000 = 3e11 ns. Because
        // timeoutSeconds is a long, the product is computed in long arithmetic.
        if(now - lastAccessed > timeoutSeconds * 1000000000) {
            close();
        }
    }

    @Override
    public void close() {
        // -1 marks the case where the constructor started no timer, so there is nothing to cancel.
        if (timerID != -1) {
            vertx.cancelTimer(timerID);
        }
        super.close();
    }

    /**
     * Called from the constructor and from handle. Each call pushes the idle deadline forward by a
     * full timeout.
     */
    private void accessed() {
        this.lastAccessed = System.nanoTime();
    }

    @Override
    public void handle(Message<JsonObject> msg) {
        try{
            JsonObject json = msg.body();
            // The header, not the body, selects the service method; the body carries only the
            // serialized request context.
            String action = msg.headers().get("action");
            if (action == null) {
                throw new IllegalStateException("action not specified");
            }
            // Runs only after the action header is confirmed present, so a message without an
            // action does not refresh the idle clock.
            accessed();
            switch (action) {
                case "cleanCache": {
                    // A missing context is thrown rather than answered here. It lands in the outer
                    // catch, which replies with status 500.
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    // Rebuilds the request from its JSON form; getParams then supplies the path,
                    // query, header, cookie and body sections that searchInJson reads.
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // The cacheId lookup is cast to String. A non-string value raises
                        // ClassCastException before the service is called, which the inner catch
                        // answers.
                        service.cleanCache(
                            (String)searchInJson(params, "cacheId"), 
                            context, 
                            res -> {
                                // A ServiceException is forwarded unchanged so its code survives.
                                // Any other cause is wrapped with code -1 and only its message
                                // kept.
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    // A successful null result is replied as a null body;
                                    // otherwise the response is sent as its JSON form.
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        // Handles exceptions thrown while extracting arguments or during the
                        // service call itself. These replies come from HelperUtils, not from the
                        // outer 500 path.
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "createCache": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // An absent or null body becomes empty and the service receives null. A
                        // body that is not a JSON object fails the cast and is handled by the
                        // inner catch.
                        service.createCache(
                            searchOptionalInJson(params, "body").map(jsonObject0 -> (JsonObject)jsonObject0).map(jsonObject0 -> new FeCacheSettings(jsonObject0)).orElse(null), 
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "deleteCache": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // Same extraction as cleanCache: cacheId is taken from the first params
                        // section that contains it.
                        service.deleteCache(
                            (String)searchInJson(params, "cacheId"), 
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "getCacheById": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // A cacheId missing from every section gives null, which the String cast
                        // passes through to the service unchanged.
                        service.getCacheById(
                            (String)searchInJson(params, "cacheId"), 
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "listCaches": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // Takes only the request context; any filtering must come from the service
                        // reading the context itself.
                        service.listCaches(
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "updateCache": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // Needs two arguments. cacheId is resolved through the section search,
                        // while "body" takes the whole body value directly and converts it into a
                        // ShareMountConfig.
                        service.updateCache(
                            (String)searchInJson(params, "cacheId"), 
                            searchOptionalInJson(params, "body").map(jsonObject0 -> (JsonObject)jsonObject0).map(jsonObject0 -> new ShareMountConfig(jsonObject0)).orElse(null), 
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "recoverCache": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // The body is wrapped as CacheLocationInfo; with no body the service
                        // receives null, as in createCache.
                        service.recoverCache(
                            searchOptionalInJson(params, "body").map(jsonObject0 -> (JsonObject)jsonObject0).map(jsonObject0 -> new CacheLocationInfo(jsonObject0)).orElse(null), 
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "recoverCacheStatus": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // The status query has no arguments beyond the context.
                        service.recoverCacheStatus(
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "getAllCacheRecoveryHistory": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // Context-only like the other recovery calls; the reply carries whatever
                        // history response the service builds.
                        service.getAllCacheRecoveryHistory(
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }
                case "abortCacheRecover": {
                    JsonObject contextJson = json.getJsonObject("context");
                    if(contextJson == null) {
                        throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
                    }
                    ServiceRequest context = new ServiceRequest(contextJson);
                    JsonObject params = context.getParams();
                    try{
                        // Abort is driven only by the context, so no cacheId is read from params.
                        service.abortCacheRecover(
                            context, 
                            res -> {
                                if (res.failed()) {
                                    if (res.cause() instanceof ServiceException) {
                                        msg.reply(res.cause());
                                    } else {
                                        msg.reply(new ServiceException(-1, res.cause().getMessage()));
                                    }
                                } else {
                                    msg.reply(res.result() == null ? null : res.result().toJson());
                                }
                            }
                        );
                    } catch (Exception e) {
                        HelperUtils.manageFailure(msg, e, includeDebugInfo);
                    }
                    break;
                }

                // Unknown actions are thrown, not answered, and reach the outer catch like a
                // missing context.
                default: throw new IllegalStateException("Invalid action: " + action);
            }
        } catch(Throwable t) {
            // Replies with status 500 and the exception message, adding generated debug info when
            // enabled.
            if(includeDebugInfo){
                msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
            } else {
                msg.reply(new ServiceException(500, t.getMessage()));
            }
            // After replying, the exception is rethrown so the code that invoked handle also sees
            // the failure.
            throw t;
        }
    }
    /**
     * Looks up a request parameter in a fixed order: path, query, header, cookie, then body, and
     * returns the value from the first section that has the key. If cacheId is in both path and
     * query, the path value wins. The key "body" is special and returns the whole body value.
     * Every section checked before a hit must be present as a JSON object.
     */
    public static Object searchInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getValue("body");
        }
        // containsKey counts a key even when it maps to null. The search then stops at that
        // section and returns null instead of checking the later sections.
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getValue(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getValue(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getValue(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getValue(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getValue(key);
        } else {
            return null;
        }
    }

    /**
     * Turns a missing key, or a key mapped to null, into an empty Optional. handle relies on this
     * for optional bodies.
     */
    public static Optional<Object> searchOptionalInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchInJson(json, key));
    }

    /**
     * Same search order as searchInJson. Vert.x getInteger turns any stored number into an Integer
     * through intValue, so 5.9 becomes 5. A non-numeric value throws ClassCastException.
     */
    public static Integer searchIntegerInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getInteger("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getInteger(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getInteger(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getInteger(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getInteger(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getInteger(key);
        } else {
            return null;
        }
    }

    /**
     * Empty when the key is absent from every section or holds null.
     */
    public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchIntegerInJson(json, key));
    }

    /**
     * Unlike the typed getters, this casts the raw stored object to Character without conversion.
     * A value stored as a String therefore throws ClassCastException instead of giving its first
     * character.
     */
    public static Character searchCharInJson(JsonObject json, String key){
        if("body".equals(key)){
            return (Character) json.getValue("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return (Character) json.getJsonObject("path").getValue(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return (Character) json.getJsonObject("query").getValue(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return (Character) json.getJsonObject("header").getValue(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return (Character) json.getJsonObject("cookie").getValue(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return (Character) json.getJsonObject("body").getValue(key);
        } else {
            return null;
        }
    }

    /**
     * Wraps searchCharInJson, so the ClassCastException from a non-Character value still escapes
     * and is not turned into an empty Optional.
     */
    public static Optional<Character> searchOptionalCharacterInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchCharInJson(json, key));
    }

    /**
     * Vert.x getLong widens or narrows any stored Number to Long; for example, an Integer 7 found
     * in query returns 7L.
     */
    public static Long searchLongInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getLong("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getLong(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getLong(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getLong(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getLong(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getLong(key);
        } else {
            return null;
        }
    }

    /**
     * Empty when nothing is found; a type mismatch still throws rather than giving an empty
     * result.
     */
    public static Optional<Long> searchOptionalLongInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchLongInJson(json, key));
    }

    /**
     * Vert.x getDouble converts any stored Number, so an integer value 3 comes back as 3.0.
     */
    public static Double searchDoubleInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getDouble("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getDouble(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getDouble(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getDouble(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getDouble(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getDouble(key);
        } else {
            return null;
        }
    }

    /**
     * Wraps searchDoubleInJson, so a null value and a missing key both give empty.
     */
    public static Optional<Double> searchOptionalDoubleInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchDoubleInJson(json, key));
    }

    /**
     * Header and cookie values are usually text, so this is the natural getter for them; the body
     * special case returns the body only when it is itself a string.
     */
    public static String searchStringInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getString("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getString(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getString(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getString(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getString(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getString(key);
        } else {
            return null;
        }
    }

    /**
     * Wraps searchStringInJson; a key present with null gives empty, because containsKey still
     * stops the search at that section.
     */
    public static Optional<String> searchOptionalStringInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchStringInJson(json, key));
    }

    /**
     * Vert.x getJsonArray accepts a stored JsonArray or a List, wrapping the List as a JsonArray.
     * Any other type throws ClassCastException.
     */
    public static JsonArray searchJsonArrayInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getJsonArray("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getJsonArray(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getJsonArray(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getJsonArray(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getJsonArray(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getJsonArray(key);
        } else {
            return null;
        }
    }

    /**
     * Wraps searchJsonArrayInJson, so with key "body" it is empty when the request has no body.
     */
    public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchJsonArrayInJson(json, key));
    }

    /**
     * With key "body" this returns the body only when it is an object. getJsonObject also wraps a
     * stored Map as a JsonObject.
     */
    public static JsonObject searchJsonObjectInJson(JsonObject json, String key){
        if("body".equals(key)){
            return json.getJsonObject("body");
        }
        if(json.getJsonObject("path").containsKey(key)){
            return json.getJsonObject("path").getJsonObject(key);
        } else if(json.getJsonObject("query").containsKey(key)){
            return json.getJsonObject("query").getJsonObject(key);
        } else if(json.getJsonObject("header").containsKey(key)){
            return json.getJsonObject("header").getJsonObject(key);
        } else if(json.getJsonObject("cookie").containsKey(key)){
            return json.getJsonObject("cookie").getJsonObject(key);
        } else if(json.getJsonObject("body").containsKey(key)){
            return json.getJsonObject("body").getJsonObject(key);
        } else {
            return null;
        }
    }

    /**
     * Empty when the value is missing or null; a non-object value still throws from the underlying
     * getter.
     */
    public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json, String key) {
        return Optional.ofNullable(searchJsonObjectInJson(json, key));
    }

}
