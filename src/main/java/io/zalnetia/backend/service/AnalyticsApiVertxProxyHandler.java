/*
 * Dispatches analytics requests that arrive over the Vert.x event bus to an AnalyticsApi
 * implementation. handle reads the "action" header and takes the "context" object from the
 * JsonObject body, wrapping it in a ServiceRequest. It pulls named values out of the request's
 * params with searchInJson and calls the matching service method. That method's callback replies
 * with the result's JSON or with a ServiceException. The constructor can start a periodic timer
 * that closes the handler once no message has arrived within the timeout. Each accepted message
 * resets the shared lastAccessed clock. The static search helpers check the path, query, header,
 * cookie and body sections of a params object in a fixed order.
 */
package io.zalnetia.backend.service;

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
 * Extends ProxyHandler from the Vert.x service proxy library, so close() here adds cancelling the
 * idle timer before the base class shuts the handler down.
 */
public class AnalyticsApiVertxProxyHandler extends ProxyHandler {

  /**
   * Idle timeout in seconds, 5 * 60 = 300, used when the two-argument constructor is called.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  private final Vertx vertx;
  private final AnalyticsApi service;
  /**
   * Id of the periodic idle check, or -1 when no timer was started; close() relies on -1 to skip
   * cancelling.
   */
  private final long timerID;
  /**
   * System.nanoTime() of the last construction or accepted message, compared against
   * timeoutSeconds in checkTimedOut.
   */
  private long lastAccessed;
  /**
   * A value of -1 turns the idle check off altogether.
   */
  private final long timeoutSeconds;
  /**
   * When true, failure replies built in handle also carry HelperUtils debug info for the thrown
   * error.
   */
  private final boolean includeDebugInfo;

  public AnalyticsApiVertxProxyHandler(Vertx vertx, AnalyticsApi service){
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  /**
   * Passes topLevel = true, so this form never starts an idle timer, whatever the timeout.
   */
  public AnalyticsApiVertxProxyHandler(Vertx vertx, AnalyticsApi service, long timeoutInSecond){
    this(vertx, service, true, timeoutInSecond);
  }

  public AnalyticsApiVertxProxyHandler(Vertx vertx, AnalyticsApi service, boolean topLevel, long timeoutInSecond){
    this(vertx, service, topLevel, timeoutInSecond, false);
  }

  /**
   * Every other constructor ends here; topLevel and timeoutSeconds together decide whether an idle
   * timer runs.
   */
  public AnalyticsApiVertxProxyHandler(Vertx vertx, AnalyticsApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    // Registering a second default codec for the same class on one Vertx throws
    // IllegalStateException. Ignoring it lets several handlers share a Vertx instance, and
    // ServiceException replies still travel with the codec already registered.
    try {
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
          new ServiceExceptionMessageCodec());
    } catch (IllegalStateException ex) {
    }
    // The timer runs only for a non-top-level handler whose timeout is not -1.
    if (timeoutSeconds != -1 && !topLevel) {
      // The check runs at half the timeout in milliseconds, capped at 10 seconds. For example, 300
      // s gives 150000 ms, which is capped to 10000, while 8 s gives 4000 ms. The cap keeps the
      // close at most 10 s late.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      // Vert.x passes the timer id to checkTimedOut, which ignores it and uses lastAccessed.
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      this.timerID = -1;
    }
    // Starts the idle clock at construction, so the first timer tick does not see a zero
    // lastAccessed and close at once.
    accessed();
  }

  // Closes the handler once it has been idle longer than the timeout
  private void checkTimedOut(long id) {
    // Nanosecond differences from System.nanoTime are not affected by wall-clock changes. The
    // timeout is scaled to match, for example 300 s becomes 300,000,000,000 ns.
    long now = System.nanoTime();
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    // Skips cancelling when no timer was set, which happens for top-level handlers and for a
    // timeout of -1.
    if (timerID != -1) {
      vertx.cancelTimer(timerID);
    }
    super.close();
  }

  private void accessed() {
    this.lastAccessed = System.nanoTime();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void handle(Message<JsonObject> msg) {
    try{
      JsonObject json = msg.body();
      // The operation name travels in the message headers, not in the JSON body.
      String action = msg.headers().get("action");
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Only messages that carry an action reset the idle clock, so malformed messages do not keep
      // a handler alive.
      accessed();
      // Every case follows the same steps: require "context", build a ServiceRequest, read the
      // named params, call the service, then map its AsyncResult to a reply.
      switch (action) {

        case "volumeCurrentValues": {
            // Without a "context" object there is no ServiceRequest to pass on, so the message is
            // rejected through the outer catch.
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            // getParams returns the object whose path, query, header, cookie and body sections
            // searchInJson expects to find.
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            // The casts and lookups happen while the arguments are built inside this try. A
            // non-String volumeId (ClassCastException) or a missing params section
            // (NullPointerException) is therefore handled by manageFailure, not by the outer
            // catch.
            try{
              // volumeId may come from any params section; if it is absent, null is passed to the
              // service.
              service.volumeCurrentValues (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  ctx
              , res -> {
                // A ServiceException from the service is replied as is, keeping its failure code.
                // Any other cause is wrapped with code -1 and only its message.
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // On success the result is sent as its toJson() form; a null result sends a null
                  // reply body.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });
            }catch(Exception e){
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same flow as volumeCurrentValues, keyed by cacheId instead of volumeId.
        case "cacheCurrentValues": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              // A cacheId missing from every section reaches the service as null.
              service.cacheCurrentValues (
                  (java.lang.String)searchInJson(body, "cacheId")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // from and to are passed through as raw Strings; no parsing or range check happens here.
        case "listCacheFreeAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              // Each of cacheId, from and to is looked up on its own, so they may come from
              // different params sections.
              service.listCacheFreeAnalytics (
                  (java.lang.String)searchInJson(body, "cacheId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same three-parameter flow as listCacheFreeAnalytics, calling listCacheUsedAnalytics.
        case "listCacheUsedAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listCacheUsedAnalytics (
                  (java.lang.String)searchInJson(body, "cacheId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Volume-keyed range query: volumeId, from and to are each cast to String before the call.
        case "listZalnetiaThroughputReadAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listZalnetiaThroughputReadAnalytics (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same as the read-throughput case, calling the write-throughput method.
        case "listZalnetiaThroughputWriteAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listZalnetiaThroughputWriteAnalytics (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same volumeId/from/to flow, for read bandwidth usage.
        case "listBandwidthUsageReadAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listBandwidthUsageReadAnalytics (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same volumeId/from/to flow, for write bandwidth usage.
        case "listBandwidthUsageWriteAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listBandwidthUsageWriteAnalytics (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same volumeId/from/to flow, for the download queue.
        case "listDownloadQueueAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listDownloadQueueAnalytics (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }

        // Same volumeId/from/to flow, for the upload queue.
        case "listUploadQueueAnalytics": {
            JsonObject json1 = json.getJsonObject("context");
            if (json1==null){
              throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
            }
            
            ServiceRequest ctx = new ServiceRequest(json1);
            JsonObject body = ctx.getParams();
            try{
              service.listUploadQueueAnalytics (
                  (java.lang.String)searchInJson(body, "volumeId")
              ,  (java.lang.String)searchInJson(body, "from")
              ,  (java.lang.String)searchInJson(body, "to")
              ,  ctx
              , res -> {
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
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }


            break;
          }
        // An unrecognised action name goes to the outer catch and gets a 500 reply naming that
        // action.
        default: {
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    }catch(Throwable t){
      // Replies with code 500 and the error message, for example "action not specified". Debug
      // info is added only when includeDebugInfo is set.
      if (includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      // The error is rethrown after the reply, so it still propagates out of handle to the
      // event-bus caller.
      throw t;
    }
  }
  
  // Looks the key up in path, query, header, cookie and body parameters, in that order
  public static Object searchInJson(JsonObject json, String key){
    // The key "body" is special: it returns the whole body section, not a field within it.
    if ("body".equals(key)) return json.getValue("body");
    // The first section that contains the key wins. For example, cacheId present in both query and
    // body yields the query value. Every section must be present, because a missing one makes
    // getJsonObject return null and containsKey throw NullPointerException.
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getValue(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getValue(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getValue(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getValue(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getValue(key);
    return null;
  }

  /**
   * Gives an empty Optional both when the key is absent and when it is present with a JSON null
   * value.
   */
  public static Optional<Object> searchOptionalInJson(JsonObject json, String key){
    return Optional.ofNullable( searchInJson(json,key) );
  }

  /**
   * Same section order as searchInJson. JsonObject.getInteger converts other Number types, for
   * example 3.7 becomes 3, and throws ClassCastException for a non-numeric value.
   */
  public static java.lang.Integer searchIntegerInJson(JsonObject json, String key){
    if ("body".equals(key)) return json.getInteger("body");
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getInteger(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getInteger(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getInteger(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getInteger(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getInteger(key);
    return null;
  }

  /**
   * Empty when the key is absent everywhere or holds null.
   */
  public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json, String key){
    return Optional.ofNullable( searchIntegerInJson(json,key) );
  }

  /**
   * Casts the raw value to Character, so any other stored type, such as a String, throws
   * ClassCastException.
   */
  public static java.lang.Character searchCharInJson(JsonObject json, String key){
    if ("body".equals(key)) return (java.lang.Character)json.getValue("body");
    if (json.getJsonObject("path").containsKey(key)) return (java.lang.Character)json.getJsonObject("path").getValue(key);
    if (json.getJsonObject("query").containsKey(key)) return (java.lang.Character)json.getJsonObject("query").getValue(key);
    if (json.getJsonObject("header").containsKey(key)) return (java.lang.Character)json.getJsonObject("header").getValue(key);
    if (json.getJsonObject("cookie").containsKey(key)) return (java.lang.Character)json.getJsonObject("cookie").getValue(key);
    if (json.getJsonObject("body").containsKey(key)) return (java.lang.Character)json.getJsonObject("body").getValue(key);
    return null;
  }

  public static Optional<Character> searchOptionalCharacterInJson(JsonObject json, String key){
    return Optional.ofNullable( searchCharInJson(json,key) );
  }

  /**
   * Same lookup order, converting any stored Number with getLong.
   */
  public static java.lang.Long searchLongInJson(JsonObject json, String key){
    if ("body".equals(key)) return json.getLong("body");
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getLong(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getLong(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getLong(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getLong(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getLong(key);
    return null;
  }

  public static Optional<Long> searchOptionalLongInJson(JsonObject json, String key){
    return Optional.ofNullable( searchLongInJson(json,key) );
  }

  /**
   * Same lookup order, converting any stored Number with getDouble.
   */
  public static java.lang.Double searchDoubleInJson(JsonObject json, String key){
    if ("body".equals(key)) return json.getDouble("body");
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getDouble(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getDouble(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getDouble(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getDouble(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getDouble(key);
    return null;
  }

  public static Optional<Double> searchOptionalDoubleInJson(JsonObject json, String key){
    return Optional.ofNullable( searchDoubleInJson(json,key) );
  }

  /**
   * Same path, query, header, cookie, body order, returning the value through getString.
   */
  public static java.lang.String searchStringInJson(JsonObject json, String key){
    if ("body".equals(key)) return json.getString("body");
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getString(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getString(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getString(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getString(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getString(key);
    return null;
  }

  public static Optional<String> searchOptionalStringInJson(JsonObject json, String key){
    return Optional.ofNullable( searchStringInJson(json,key) );
  }

  /**
   * The first section holding the key decides; its value must be a JSON array or getJsonArray
   * fails.
   */
  public static io.vertx.core.json.JsonArray searchJsonArrayInJson(JsonObject json, String key){
    if ("body".equals(key)) return json.getJsonArray("body");
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getJsonArray(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getJsonArray(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getJsonArray(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getJsonArray(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getJsonArray(key);
    return null;
  }

  public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json, String key){
    return Optional.ofNullable( searchJsonArrayInJson(json,key) );
  }

  /**
   * With key "body" this returns the whole body section as an object; any other key returns the
   * first section's nested object.
   */
  public static io.vertx.core.json.JsonObject searchJsonObjectInJson(JsonObject json, String key){
    if ("body".equals(key)) return json.getJsonObject("body");
    if (json.getJsonObject("path").containsKey(key)) return json.getJsonObject("path").getJsonObject(key);
    if (json.getJsonObject("query").containsKey(key)) return json.getJsonObject("query").getJsonObject(key);
    if (json.getJsonObject("header").containsKey(key)) return json.getJsonObject("header").getJsonObject(key);
    if (json.getJsonObject("cookie").containsKey(key)) return json.getJsonObject("cookie").getJsonObject(key);
    if (json.getJsonObject("body").containsKey(key)) return json.getJsonObject("body").getJsonObject(key);
    return null;
  }

  public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json, String key){
    return Optional.ofNullable( searchJsonObjectInJson(json,key) );
  }

}
