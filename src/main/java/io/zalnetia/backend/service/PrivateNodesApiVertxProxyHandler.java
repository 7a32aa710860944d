/*
 * Dispatches event bus messages for a PrivateNodesApi service. Each message names its operation in
 * the "action" header. The handler rebuilds a ServiceRequest from the body's "context" field,
 * pulls the arguments out of its params and calls the service. It replies with the result's JSON
 * or with a ServiceException. Each dispatched message refreshes a last-access timestamp; for a
 * handler that is not top-level and has a timeout, a periodic timer closes the handler once that
 * timestamp is older than the timeout. Static helpers look up a key across the params' path,
 * query, header, cookie and body sections, with typed and Optional variants.
 */
package io.zalnetia.backend.service;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.validation.RequestParameter;
import io.vertx.serviceproxy.HelperUtils;
import io.vertx.serviceproxy.ProxyHandler;
import io.vertx.serviceproxy.ServiceException;
import io.vertx.serviceproxy.ServiceExceptionMessageCodec;

import java.util.Optional;

public class PrivateNodesApiVertxProxyHandler extends ProxyHandler {

  /**
   * The value is in seconds (5 * 60 = 300); it is multiplied into milliseconds for the timer
   * period and into nanoseconds for the idle check.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  private final Vertx vertx;
  private final PrivateNodesApi service;
  /**
   * Holds -1 when no idle timer was started, which close() tests before cancelling.
   */
  private final long timerID;
  /**
   * A System.nanoTime() reading, written by accessed() and compared by checkTimedOut against
   * timeoutSeconds.
   */
  private long lastAccessed;
  /**
   * A value of -1 means no idle timer is created, so the handler is never closed for inactivity.
   */
  private final long timeoutSeconds;
  /**
   * When true, the 500 replies sent from handle carry HelperUtils.generateDebugInfo output, and
   * manageFailure receives the same flag.
   */
  private final boolean includeDebugInfo;

  /**
   * Uses the 300-second default and, through the next constructor, topLevel true, so no idle timer
   * is started.
   */
  public PrivateNodesApiVertxProxyHandler(Vertx vertx, PrivateNodesApi service) {
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  /**
   * Passes topLevel true, so whatever timeout is given, no idle timer is started and
   * timeoutSeconds goes unused.
   */
  public PrivateNodesApiVertxProxyHandler(Vertx vertx, PrivateNodesApi service, long timeoutInSecond) {
    this(vertx, service, true, timeoutInSecond);
  }

  public PrivateNodesApiVertxProxyHandler(Vertx vertx, PrivateNodesApi service, boolean topLevel, long timeoutInSecond) {
    this(vertx, service, topLevel, timeoutInSecond, false);
  }

  /**
   * All other constructors end here; only this one decides whether the idle timer runs.
   */
  public PrivateNodesApiVertxProxyHandler(Vertx vertx, PrivateNodesApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    // The event bus accepts one default codec per class and throws IllegalStateException on a
    // second registration, so later handlers on the same Vertx instance swallow that error and
    // reuse the codec already registered.
    try {
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
          new ServiceExceptionMessageCodec());
    } catch (IllegalStateException ex) {}
    // The timer runs only for a handler that is not top-level and has a timeout other than -1.
    if (timeoutSeconds != -1 && !topLevel) {
      // The period is half the timeout in milliseconds, capped at 10 seconds: a 300-second timeout
      // gives 150000 ms, cut to 10000; a 10-second timeout gives 5000 ms, which is kept.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      timerID = -1;
    }
    // Starts the idle clock at construction, so the first timer tick measures from here rather
    // than from zero.
    accessed();
  }

  /**
   * Timer callback; the timer id argument is ignored.
   */
  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    // The timeout is converted to nanoseconds in long arithmetic, because timeoutSeconds is a
    // long; 300 seconds becomes 300000000000 ns. Differences of nanoTime readings are used, so
    // wall-clock changes do not affect the check.
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    // Skips cancelling when no timer was created (the -1 sentinel).
    if (timerID != -1) {
      vertx.cancelTimer(timerID);
    }
    super.close();
  }

  private void accessed() {
    this.lastAccessed = System.nanoTime();
  }

  @Override
  public void handle(Message<JsonObject> msg) {
    try{
      JsonObject json = msg.body();
      // A missing header fails before accessed() runs, so such a message does not count as
      // activity.
      String action = msg.headers().get("action");
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Refreshes the idle clock for every message whose action header is present, including ones
      // that then fail.
      accessed();
      switch (action) {
        case "getPrivateNodeById": {
            // A missing context throws IllegalStateException, which the outer catch turns into a
            // 500 reply.
            JsonObject contextJson = json.getJsonObject("context");
            if (contextJson == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            // The params of the rebuilt request hold the path, query, header, cookie and body
            // sections that the search helpers read.
            ServiceRequest context = new ServiceRequest(contextJson);
            JsonObject params = context.getParams();
            // This inner try catches exceptions thrown while extracting arguments or calling the
            // service, such as a ClassCastException when privateNodeId is not a string.
            // manageFailure handles them, so they never reach the outer 500 reply.
            try{
              this.service.getPrivateNodeById((java.lang.String)searchInJson(params, "privateNodeId"), context, res -> {
                // A failing ServiceException is sent back unchanged; any other cause is wrapped
                // with code -1 and its message. A successful null result is sent as a null reply,
                // otherwise as the result's toJson().
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });
            }catch(Exception e){
              HelperUtils.manageFailure(msg, e, this.includeDebugInfo);
            }
            break;
          }
        // Takes only the context; no argument is read from the params.
        case "listPrivateNodes": {
            JsonObject contextJson = json.getJsonObject("context");
            if (contextJson == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(contextJson);
            context.getParams();
            try{
              this.service.listPrivateNodes(context, res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });
            }catch(Exception e){
              HelperUtils.manageFailure(msg, e, this.includeDebugInfo);
            }
            break;
          }
        // Same flow as getPrivateNodeById. The whole "body" value of the params is wrapped in a
        // RequestParameter, because searchInJson returns the body itself for the key "body".
        case "verifyPrivateNode": {
            JsonObject contextJson = json.getJsonObject("context");
            if (contextJson == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(contextJson);
            JsonObject params = context.getParams();
            try{
              this.service.verifyPrivateNode((java.lang.String)searchInJson(params, "privateNodeId"), RequestParameter.create(searchInJson(params, "body")), context, res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });
            }catch(Exception e){
              HelperUtils.manageFailure(msg, e, this.includeDebugInfo);
            }
            break;
          }
        // Takes the same arguments, extracted the same way, as verifyPrivateNode: a privateNodeId
        // string and the wrapped body.
        case "updatePrivateNode": {
            JsonObject contextJson = json.getJsonObject("context");
            if (contextJson == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(contextJson);
            JsonObject params = context.getParams();
            try{
              this.service.updatePrivateNode((java.lang.String)searchInJson(params, "privateNodeId"), RequestParameter.create(searchInJson(params, "body")), context, res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });
            }catch(Exception e){
              HelperUtils.manageFailure(msg, e, this.includeDebugInfo);
            }
            break;
          }
        // Unknown actions throw, and the outer catch sends a 500 reply.
        default: throw new IllegalStateException("Invalid action: " + action);
      }
    } catch (Throwable t) {
      if (includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      throw t;
    }
  }

  /**
   * For the key "body" it returns the whole body value. For any other key it returns the first
   * match in the order path, query, header, cookie, body, or null if none contains the key. For
   * example, a key present in both path and query yields the path value. Each section reached must
   * exist as a JSON object, or the containsKey call throws a NullPointerException.
   */
  public static java.lang.Object searchInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ return (java.lang.Object)json.getValue("body");  };
    if(json.getJsonObject("path").containsKey(searchKey)) return (java.lang.Object)json.getJsonObject("path").getValue(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return (java.lang.Object)json.getJsonObject("query").getValue(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return (java.lang.Object)json.getJsonObject("header").getValue(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return (java.lang.Object)json.getJsonObject("cookie").getValue(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return (java.lang.Object)json.getJsonObject("body").getValue(searchKey);
    return null;
  }

                  
  /**
   * Empty when the key is absent from every section or its value is null.
   */
  public static Optional<java.lang.Object> searchOptionalInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchInJson(json, searchKey));
  }

                  
  /**
   * Same lookup order as searchInJson, but values go through getInteger, which converts any Number
   * and throws ClassCastException for non-numbers. For the key "body", the body itself must be a
   * number.
   */
  public static java.lang.Integer searchIntegerInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ Integer value = json.getInteger("body"); return value; };
    if(json.getJsonObject("path").containsKey(searchKey)) return json.getJsonObject("path").getInteger(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return json.getJsonObject("query").getInteger(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return json.getJsonObject("header").getInteger(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return json.getJsonObject("cookie").getInteger(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return json.getJsonObject("body").getInteger(searchKey);
    return null;
  }

                  
  public static Optional<java.lang.Integer> searchOptionalIntegerInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchIntegerInJson(json, searchKey));
  }

                  
  /**
   * Unlike the numeric variants, it casts the raw value directly with no conversion, so a value
   * that is not already a Character throws ClassCastException.
   */
  public static java.lang.Character searchCharInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ return (java.lang.Character)json.getValue("body");  };
    if(json.getJsonObject("path").containsKey(searchKey)) return (java.lang.Character)json.getJsonObject("path").getValue(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return (java.lang.Character)json.getJsonObject("query").getValue(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return (java.lang.Character)json.getJsonObject("header").getValue(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return (java.lang.Character)json.getJsonObject("cookie").getValue(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return (java.lang.Character)json.getJsonObject("body").getValue(searchKey);
    return null;
  }

                  
  public static Optional<java.lang.Character> searchOptionalCharacterInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchCharInJson(json, searchKey));
  }

                  
  /**
   * Same lookup order; getLong converts any Number, so a stored Integer 7 is returned as 7L.
   */
  public static java.lang.Long searchLongInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ Long value = json.getLong("body"); return value; };
    if(json.getJsonObject("path").containsKey(searchKey)) return json.getJsonObject("path").getLong(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return json.getJsonObject("query").getLong(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return json.getJsonObject("header").getLong(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return json.getJsonObject("cookie").getLong(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return json.getJsonObject("body").getLong(searchKey);
    return null;
  }

                  
  public static Optional<java.lang.Long> searchOptionalLongInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchLongInJson(json, searchKey));
  }

                  
  /**
   * Same lookup order; getDouble converts any Number, so a stored Integer 3 comes back as 3.0.
   */
  public static java.lang.Double searchDoubleInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ Double value = json.getDouble("body"); return value; };
    if(json.getJsonObject("path").containsKey(searchKey)) return json.getJsonObject("path").getDouble(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return json.getJsonObject("query").getDouble(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return json.getJsonObject("header").getDouble(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return json.getJsonObject("cookie").getDouble(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return json.getJsonObject("body").getDouble(searchKey);
    return null;
  }

                  
  public static Optional<java.lang.Double> searchOptionalDoubleInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchDoubleInJson(json, searchKey));
  }

                  
  /**
   * Same lookup order; for the key "body", the body itself is read as a string.
   */
  public static java.lang.String searchStringInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ String value = json.getString("body"); return value; };
    if(json.getJsonObject("path").containsKey(searchKey)) return json.getJsonObject("path").getString(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return json.getJsonObject("query").getString(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return json.getJsonObject("header").getString(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return json.getJsonObject("cookie").getString(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return json.getJsonObject("body").getString(searchKey);
    return null;
  }

                  
  public static Optional<java.lang.String> searchOptionalStringInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchStringInJson(json, searchKey));
  }

                  
  /**
   * Same lookup order; for the key "body", the body itself is read as an array.
   */
  public static io.vertx.core.json.JsonArray searchJsonArrayInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ JsonArray value = json.getJsonArray("body"); return value; };
    if(json.getJsonObject("path").containsKey(searchKey)) return json.getJsonObject("path").getJsonArray(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return json.getJsonObject("query").getJsonArray(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return json.getJsonObject("header").getJsonArray(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return json.getJsonObject("cookie").getJsonArray(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return json.getJsonObject("body").getJsonArray(searchKey);
    return null;
  }

                  
  public static Optional<io.vertx.core.json.JsonArray> searchOptionalJsonArrayInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchJsonArrayInJson(json, searchKey));
  }

                  
  /**
   * Same lookup order; for the key "body", the body itself is read as an object.
   */
  public static io.vertx.core.json.JsonObject searchJsonObjectInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    if("body" .equals(searchKey)){ JsonObject value = json.getJsonObject("body"); return value; };
    if(json.getJsonObject("path").containsKey(searchKey)) return json.getJsonObject("path").getJsonObject(searchKey);
    if(json.getJsonObject("query").containsKey(searchKey)) return json.getJsonObject("query").getJsonObject(searchKey);
    if(json.getJsonObject("header").containsKey(searchKey)) return json.getJsonObject("header").getJsonObject(searchKey);
    if(json.getJsonObject("cookie").containsKey(searchKey)) return json.getJsonObject("cookie").getJsonObject(searchKey);
    if(json.getJsonObject("body").containsKey(searchKey)) return json.getJsonObject("body").getJsonObject(searchKey);
    return null;
  }

                  
  public static Optional<io.vertx.core.json.JsonObject> searchOptionalJsonObjectInJson(io.vertx.core.json.JsonObject json, java.lang.String searchKey){
    return Optional.ofNullable(searchJsonObjectInJson(json, searchKey));
  }

}
