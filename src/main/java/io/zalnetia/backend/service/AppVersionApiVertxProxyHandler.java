/*
 * Receives event-bus messages whose "action" header names an operation and whose body carries a
 * serialized ServiceRequest "context", then calls the matching AppVersionApi method and replies
 * with the result's JSON or a ServiceException. The constructors register the ServiceException
 * codec and, when topLevel is false and the timeout is not -1, start a periodic timer that closes
 * the handler once no message has arrived for the timeout. handle refreshes lastAccessed, which
 * that timer reads. The static search helpers fetch one named parameter from the request params,
 * checking path, query, header, cookie and then body in that order.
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

public class AppVersionApiVertxProxyHandler extends ProxyHandler {

  /**
   * In seconds. The two-argument constructor passes this value, but with topLevel true, so no idle
   * timer runs for it.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  private final Vertx vertx;
  private final AppVersionApi service;
  /**
   * Holds -1 when no idle timer was started, which close checks before cancelling.
   */
  private final long timerID;
  /**
   * A System.nanoTime stamp, set at construction and on each message that carries an action
   * header.
   */
  private long lastAccessed;
  /**
   * A value of -1 disables the idle timer whatever topLevel is.
   */
  private final long timeoutSeconds;
  /**
   * When true, 500 replies from the outer catch carry HelperUtils debug info, and the same flag is
   * passed to manageFailure.
   */
  private final boolean includeDebugInfo;

  public AppVersionApiVertxProxyHandler(Vertx vertx, AppVersionApi service){
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  public AppVersionApiVertxProxyHandler(Vertx vertx, AppVersionApi service, long timeoutInSecond){
    this(vertx, service, true, timeoutInSecond);
  }

  public AppVersionApiVertxProxyHandler(Vertx vertx, AppVersionApi service, boolean topLevel, long timeoutInSecond){
    // The shorter constructors always pass topLevel as true, so only this and the five-argument
    // constructor can enable the idle timer.
    this(vertx, service, topLevel, timeoutInSecond, false);
  }

  public AppVersionApiVertxProxyHandler(Vertx vertx, AppVersionApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    try {
      // An IllegalStateException here is ignored so construction goes on, as when this codec was
      // already registered on the same Vertx.
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class, new ServiceExceptionMessageCodec());
    } catch (IllegalStateException ex) {}
    if (timeoutSeconds != -1 && !topLevel) {
      // The check runs at half the timeout, capped at 10 s. A timeout of 10 s gives 5000 ms, while
      // the default 300 s gives 150000 ms, which is cut to 10000.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      this.timerID = -1;
    }
    // Starts the idle clock at construction, so the first check measures from here.
    accessed();
  }

  /**
   * Closes the handler once the idle time exceeds timeoutSeconds. With a 60 s timeout and a 10 s
   * period, close runs on the first tick that lands more than 60 s after the last message.
   */
  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    if (now - lastAccessed > timeoutSeconds * 1000000000L) {
      close();
    }
  }

  @Override
  public void close() {
    // Cancelling first keeps the periodic check from calling close again after the handler has
    // closed.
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
      String action = msg.headers().get("action");
      // A missing action throws into the outer catch, which replies 500 before the idle clock is
      // touched.
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Only messages with an action header reset the idle clock.
      accessed();
      switch (action) {
      

        case "getAppVersion": {
          // The context is required. ServiceRequest rebuilds it, and its params hold the path,
          // query, header, cookie and body sections that the search helpers read.
          JsonObject jsonContext = json.getJsonObject("context");
          if(jsonContext == null){
            throw new java.lang.IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest context_ = new ServiceRequest(jsonContext);
          JsonObject json_ = context_.getParams();
          try {
            service.getAppVersion(context_
          , res -> {
              // A failing ServiceException is forwarded unchanged. Any other cause is wrapped with
              // code -1 and its message. A success replies with the result's JSON, or null when
              // the result is null.
              if(res.failed()){
                if (res.cause() instanceof ServiceException) {
                  msg.reply(res.cause());
                } else {
                  msg.reply(new ServiceException(-1, res.cause().getMessage()));
                }
              } else {
                msg.reply(res.result() == null ? null : res.result().toJson());
              }
            });
          } catch (Exception e) {
            // An exception thrown while calling the service is answered by manageFailure here and
            // does not reach the outer 500 handler.
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
      

        case "update": {
          JsonObject jsonContext = json.getJsonObject("context");
          if(jsonContext == null){
            throw new java.lang.IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest context_ = new ServiceRequest(jsonContext);
          JsonObject json_ = context_.getParams();
          try {
            // The "body" lookup returns the whole request body value, which is wrapped as a
            // RequestParameter for update.
            service.update(RequestParameter.create(searchInJson(json_, "body"))
          , context_
          , res -> {
              if(res.failed()){
                if (res.cause() instanceof ServiceException) {
                  msg.reply(res.cause());
                } else {
                  msg.reply(new ServiceException(-1, res.cause().getMessage()));
                }
              } else {
                msg.reply(res.result() == null ? null : res.result().toJson());
              }
            });
          } catch (Exception e) {
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
      
        default: {
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    }catch(Throwable t){
      if (includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      throw t;
    }
  }
  

  /**
   * "body" returns the whole body value. Any other name is looked up in path, query, header and
   * cookie, then inside the body object, and the first section that has the key wins, so an "id"
   * present in both path and query yields the path value. The path, query, header and cookie
   * objects must exist for the lookup to reach later sections. Returns null if no section has the
   * key.
   */
  public static Object searchInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getValue("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getValue(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getValue(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getValue(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getValue(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getValue(toGet);
    }
    return null;
  }
  
  /**
   * Empty both when no section has the name and when the stored value is null.
   */
  public static Optional<Object> searchOptionalInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchInJson(json_, toGet));
  }
  

  /**
   * Same search order as searchInJson. JsonObject.getInteger converts any stored Number and throws
   * ClassCastException for non-numeric values.
   */
  public static Integer searchIntegerInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getInteger("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getInteger(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getInteger(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getInteger(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getInteger(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getInteger(toGet);
    }
    return null;
  }
  
  public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchIntegerInJson(json_, toGet));
  }
  

  /**
   * Same search order. The raw value is cast, so a stored value that is not a Character throws
   * ClassCastException.
   */
  public static Character searchCharInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return (Character)json_.getValue("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return (Character)json_.getJsonObject("path").getValue(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return (Character)json_.getJsonObject("query").getValue(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return (Character)json_.getJsonObject("header").getValue(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return (Character)json_.getJsonObject("cookie").getValue(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return (Character)json_.getJsonObject("body").getValue(toGet);
    }
    return null;
  }
  
  public static Optional<Character> searchOptionalCharacterInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchCharInJson(json_, toGet));
  }
  

  /**
   * Same search order, with the value read through JsonObject.getLong.
   */
  public static Long searchLongInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getLong("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getLong(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getLong(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getLong(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getLong(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getLong(toGet);
    }
    return null;
  }
  
  public static Optional<Long> searchOptionalLongInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchLongInJson(json_, toGet));
  }
  

  /**
   * Same search order, with the value read through JsonObject.getDouble.
   */
  public static Double searchDoubleInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getDouble("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getDouble(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getDouble(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getDouble(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getDouble(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getDouble(toGet);
    }
    return null;
  }
  
  public static Optional<Double> searchOptionalDoubleInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchDoubleInJson(json_, toGet));
  }
  

  /**
   * Same search order, with the value read through JsonObject.getString.
   */
  public static String searchStringInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getString("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getString(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getString(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getString(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getString(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getString(toGet);
    }
    return null;
  }
  
  public static Optional<String> searchOptionalStringInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchStringInJson(json_, toGet));
  }
  

  /**
   * Same search order. The value must already be a JSON array or list, or getJsonArray throws
   * ClassCastException.
   */
  public static JsonArray searchJsonArrayInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getJsonArray("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getJsonArray(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getJsonArray(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getJsonArray(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getJsonArray(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getJsonArray(toGet);
    }
    return null;
  }
  
  public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchJsonArrayInJson(json_, toGet));
  }
  

  /**
   * Same search order. The value must already be a JSON object or map, or getJsonObject throws
   * ClassCastException.
   */
  public static JsonObject searchJsonObjectInJson(JsonObject json_, String toGet){
    if("body".equals(toGet)){
      return json_.getJsonObject("body");
    }
    if(json_.getJsonObject("path").containsKey(toGet)){
      return json_.getJsonObject("path").getJsonObject(toGet);
    }
    if(json_.getJsonObject("query").containsKey(toGet)){
      return json_.getJsonObject("query").getJsonObject(toGet);
    }
    if(json_.getJsonObject("header").containsKey(toGet)){
      return json_.getJsonObject("header").getJsonObject(toGet);
    }
    if(json_.getJsonObject("cookie").containsKey(toGet)){
      return json_.getJsonObject("cookie").getJsonObject(toGet);
    }
    if(json_.getJsonObject("body").containsKey(toGet)){
      return json_.getJsonObject("body").getJsonObject(toGet);
    }
    return null;
  }
  
  public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json_, String toGet){
    return Optional.ofNullable(searchJsonObjectInJson(json_, toGet));
  }

}
