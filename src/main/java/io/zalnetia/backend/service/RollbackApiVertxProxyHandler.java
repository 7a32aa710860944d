/*
 * Dispatches event-bus messages to a RollbackApi service. The "action" header picks one of three
 * operations, and a ServiceRequest is rebuilt from the body's "context" field. Parameters are
 * pulled from that request, the service is called, and the reply is either the result's JSON or a
 * ServiceException. Handlers that are not top level and have a timeout run a periodic check that
 * closes them once no message has arrived within the timeout. The static search helpers look a
 * name up in the params sections path, query, header, cookie and body, in that order; the Optional
 * variants wrap the result.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.VolumeRollback;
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

public class RollbackApiVertxProxyHandler extends ProxyHandler {

  /**
   * Idle timeout in seconds (300) used by the two-argument constructor.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  private final Vertx vertx;
  private final RollbackApi service;
  /**
   * Id of the idle-check timer, or -1 when no timer was started; close() cancels only a real id.
   */
  private final long timerID;
  /**
   * Value of System.nanoTime() at construction or at the last message that carried an action
   * header; checkTimedOut compares it with the current time.
   */
  private long lastAccessed;
  private final long timeoutSeconds;
  /**
   * When true, adds debug info to failure replies, both in the 500 reply from handle and through
   * HelperUtils.manageFailure.
   */
  private final boolean includeDebugInfo;

  public RollbackApiVertxProxyHandler(Vertx vertx, RollbackApi service){
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  /**
   * Passes topLevel as true, so no idle timer is started whatever timeout is given.
   */
  public RollbackApiVertxProxyHandler(Vertx vertx, RollbackApi service, long timeoutInSecond){
    this(vertx, service, true, timeoutInSecond);
  }

  public RollbackApiVertxProxyHandler(Vertx vertx, RollbackApi service, boolean topLevel, long timeoutInSecond){
    this(vertx, service, topLevel, timeoutInSecond, false);
  }

  public RollbackApiVertxProxyHandler(Vertx vertx, RollbackApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    // Registering the codec lets a ServiceException be sent as a reply. A second registration on
    // the same event bus throws IllegalStateException, which is ignored so that several handlers
    // can share one Vertx.
    try{
      this.vertx.eventBus().<ServiceException>registerDefaultCodec(ServiceException.class,
          new ServiceExceptionMessageCodec());
    } catch(IllegalStateException ex){}
    // The timer runs only for handlers that are not top level and whose timeout is not -1. Its
    // period is half the timeout in milliseconds, capped at 10 s: 300 s gives 150000 ms, capped to
    // 10000, while 8 s gives 4000.
    if (timeoutSeconds != -1 && !topLevel) {
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      this.timerID = -1;
    }
    // Starts the idle clock at construction, so a handler that never receives a message still
    // times out.
    accessed();
  }

  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    // Converts the timeout from seconds to nanoseconds, so 300 s becomes 300000000000 ns. An idle
    // handler is closed at the first tick after that, which can be up to one period late.
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    if (timerID != -1) {
      // Stops the periodic check before closing; otherwise later ticks would keep calling close.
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
      String action = msg.headers().get("action");
      // A message without an action header throws here; the outer catch turns that into a 500
      // reply.
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // The clock is refreshed before dispatch, so messages with an invalid action still count as
      // activity.
      accessed();
      switch (action) {
        case "listRollbackChanges": {
          JsonObject contextJson = json.getJsonObject("context");
          // Each operation needs the request context serialized under "context"; without it the
          // outer catch sends a 500 reply.
          if (contextJson == null) {
            throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
          }
          ServiceRequest context = new ServiceRequest(contextJson);
          JsonObject params = context.getParams();
          // Catches exceptions thrown while extracting parameters or calling the service and hands
          // them to manageFailure instead of the outer 500 path. Examples are a ClassCastException
          // when volumeId is not a String, or a NullPointerException when params lacks one of the
          // sections searched.
          try{
            service.listRollbackChanges((String)RollbackApiVertxProxyHandler.searchInJson(params, "volumeId")
      , (String)RollbackApiVertxProxyHandler.searchInJson(params, "notBefore")
      , (String)RollbackApiVertxProxyHandler.searchInJson(params, "notAfter")
      , context, res -> {
            // ServiceException causes are forwarded as they are, keeping their code; any other
            // failure is wrapped with code -1 and the cause's message.
            if (res.failed()) {
              if (res.cause() instanceof ServiceException) {
                msg.reply(res.cause());
              } else {
                msg.reply(new ServiceException(-1, res.cause().getMessage()));
              }
            } else {
              // On success the reply is the result's JSON, or a null body when the result is null.
              msg.reply(res.result() == null ? null : res.result().toJson());
            }
          });
          } catch(Exception e){
            HelperUtils.manageFailure(msg,e,includeDebugInfo);
          }
          break;
        } case "listRollbacks": {
          JsonObject contextJson = json.getJsonObject("context");
          if (contextJson == null) {
            throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
          }
          ServiceRequest context = new ServiceRequest(contextJson);
          JsonObject params = context.getParams();
          try{
            // Only volumeId is read for this operation; it is found in whichever section holds it
            // first.
            service.listRollbacks((String)RollbackApiVertxProxyHandler.searchInJson(params, "volumeId")
      , context, res -> {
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
          } catch(Exception e){
            HelperUtils.manageFailure(msg,e,includeDebugInfo);
          }
          break;
        } case "rollback": {
          JsonObject contextJson = json.getJsonObject("context");
          if (contextJson == null) {
            throw new IllegalStateException("Received action "+action+" without ServiceRequest \"context\"");
          }
          ServiceRequest context = new ServiceRequest(contextJson);
          JsonObject params = context.getParams();
          try{
            // Reads the whole "body" value, casts it to JsonObject and wraps it in a
            // VolumeRollback. A missing or null body passes null to the service, and a body that
            // is not an object fails the cast inside the inner try.
            service.rollback((VolumeRollback)searchOptionalInJson(params, "body").map(e -> (JsonObject)e).map(jsonToPass -> new VolumeRollback(jsonToPass)).orElse(null)
      , context, res -> {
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
          } catch(Exception e){
            HelperUtils.manageFailure(msg,e,includeDebugInfo);
          }
          break;
        } default: {
          // Unknown actions throw here and are answered with a 500 reply by the outer catch.
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    } catch(Throwable t){
      // Replies with code 500 and the throwable's message, plus debug info when enabled, then
      // rethrows the same throwable to the caller of handle.
      if(includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      throw t;
    }
}

  /**
   * The name "body" returns the entire body value. Any other name is looked up in path, query,
   * header, cookie and body, in that order. The first section that contains the key wins, even if
   * its value is null: a volumeId in both path and query yields the path value. Each of these
   * sections must be present as a JsonObject, or containsKey throws a NullPointerException.
   */
  public static Object searchInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getValue("body");
    }
    Object result;
    if (json.getJsonObject("path").containsKey(name)) {
      result = json.getJsonObject("path").getValue(name);
      return result;
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      result = json.getJsonObject("query").getValue(name);
      return result;
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      result = json.getJsonObject("header").getValue(name);
      return result;
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      result = json.getJsonObject("cookie").getValue(name);
      return result;
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      result = json.getJsonObject("body").getValue(name);
      return result;
    } 
    // Reached when no section has the key.
    return null;
  }

  public static Optional<Object> searchOptionalInJson(JsonObject json, String name){
    // Empty both when the key is absent and when it is present with a null value.
    return Optional.ofNullable(searchInJson(json, name));
  }

  /**
   * Same lookup order as searchInJson, but reads through getInteger, so a value that is not
   * numeric fails with a ClassCastException instead of being returned.
   */
  public static Integer searchIntegerInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getInteger("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return json.getJsonObject("path").getInteger(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return json.getJsonObject("query").getInteger(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return json.getJsonObject("header").getInteger(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return json.getJsonObject("cookie").getInteger(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return json.getJsonObject("body").getInteger(name);
    } 
    return null;
  }

  public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json, String name){
    return Optional.ofNullable(searchIntegerInJson(json, name));
  }

  /**
   * Casts the raw value, so it succeeds only when the stored object is already a Character or
   * null.
   */
  public static Character searchCharInJson(JsonObject json, String name){
    if("body".equals(name)){
      return (Character)json.getValue("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return (Character)json.getJsonObject("path").getValue(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return (Character)json.getJsonObject("query").getValue(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return (Character)json.getJsonObject("header").getValue(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return (Character)json.getJsonObject("cookie").getValue(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return (Character)json.getJsonObject("body").getValue(name);
    } 
    return null;
  }

  public static Optional<Character> searchOptionalCharacterInJson(JsonObject json, String name){
    return Optional.ofNullable(searchCharInJson(json, name));
  }

  /**
   * Same lookup order as searchInJson, reading through getLong.
   */
  public static Long searchLongInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getLong("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return json.getJsonObject("path").getLong(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return json.getJsonObject("query").getLong(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return json.getJsonObject("header").getLong(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return json.getJsonObject("cookie").getLong(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return json.getJsonObject("body").getLong(name);
    } 
    return null;
  }

  public static Optional<Long> searchOptionalLongInJson(JsonObject json, String name){
    return Optional.ofNullable(searchLongInJson(json, name));
  }

  /**
   * Same lookup order as searchInJson, reading through getDouble.
   */
  public static Double searchDoubleInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getDouble("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return json.getJsonObject("path").getDouble(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return json.getJsonObject("query").getDouble(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return json.getJsonObject("header").getDouble(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return json.getJsonObject("cookie").getDouble(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return json.getJsonObject("body").getDouble(name);
    } 
    return null;
  }

  public static Optional<Double> searchOptionalDoubleInJson(JsonObject json, String name){
    return Optional.ofNullable(searchDoubleInJson(json, name));
  }

  /**
   * Same lookup order as searchInJson, reading through getString.
   */
  public static String searchStringInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getString("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return json.getJsonObject("path").getString(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return json.getJsonObject("query").getString(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return json.getJsonObject("header").getString(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return json.getJsonObject("cookie").getString(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return json.getJsonObject("body").getString(name);
    } 
    return null;
  }

  public static Optional<String> searchOptionalStringInJson(JsonObject json, String name){
    return Optional.ofNullable(searchStringInJson(json, name));
  }

  /**
   * Same lookup order as searchInJson, reading through getJsonArray. A JSON array is expected in
   * whichever section holds the name.
   */
  public static JsonArray searchJsonArrayInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getJsonArray("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return json.getJsonObject("path").getJsonArray(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return json.getJsonObject("query").getJsonArray(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return json.getJsonObject("header").getJsonArray(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return json.getJsonObject("cookie").getJsonArray(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return json.getJsonObject("body").getJsonArray(name);
    } 
    return null;
  }

  public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json, String name){
    return Optional.ofNullable(searchJsonArrayInJson(json, name));
  }

  /**
   * Same lookup order as searchInJson, reading through getJsonObject. For "body" the whole body is
   * returned as an object.
   */
  public static JsonObject searchJsonObjectInJson(JsonObject json, String name){
    if("body".equals(name)){
      return json.getJsonObject("body");
    }
    if (json.getJsonObject("path").containsKey(name)) {
      return json.getJsonObject("path").getJsonObject(name);
    } 
    if (json.getJsonObject("query").containsKey(name)) {
      return json.getJsonObject("query").getJsonObject(name);
    } 
    if (json.getJsonObject("header").containsKey(name)) {
      return json.getJsonObject("header").getJsonObject(name);
    } 
    if (json.getJsonObject("cookie").containsKey(name)) {
      return json.getJsonObject("cookie").getJsonObject(name);
    } 
    if (json.getJsonObject("body").containsKey(name)) {
      return json.getJsonObject("body").getJsonObject(name);
    } 
    return null;
  }

  /**
   * Empty when the name is absent from every section or maps to null.
   */
  public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json, String name){
    return Optional.ofNullable(searchJsonObjectInJson(json, name));
  }

}
