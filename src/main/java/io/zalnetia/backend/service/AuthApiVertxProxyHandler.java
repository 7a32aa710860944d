/*
 * Serves an AuthApi implementation over the Vert.x event bus. handle reads the "action" header of
 * each message, rebuilds a ServiceRequest from the message's "context" object, pulls the call's
 * arguments out of the request params with the searchInJson helpers, invokes the matching service
 * method and turns its asynchronous result into a reply. Every message with an action refreshes
 * lastAccessed. For non-top-level handlers with a timeout, a periodic timer started in the
 * constructor compares that timestamp with the timeout and closes the handler once it has been
 * idle too long. close cancels that timer before running the superclass close.
 */
package io.zalnetia.backend.service;

import io.zalnetia.TwoFactorOperation;
import io.zalnetia.common.model.FeCredentials;
import io.zalnetia.common.model.OtpSetup;
import io.zalnetia.common.model.ValueHolder;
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

public class AuthApiVertxProxyHandler extends ProxyHandler {

  /**
   * Idle timeout in seconds (5 * 60 = 300), used when a constructor is given no timeout.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes
  private final Vertx vertx;
  private final AuthApi service;
  /**
   * Id of the periodic idle-check timer, or -1 when none was started; close relies on the -1 to
   * skip cancelling.
   */
  private final long timerID;
  /**
   * A System.nanoTime() reading taken at construction or at the last message with an action; only
   * differences between such readings mean anything, not wall-clock time.
   */
  private long lastAccessed;
  /**
   * Idle limit in seconds; -1 disables the idle timer.
   */
  private final long timeoutSeconds;
  /**
   * When true, 500 replies carry debug info generated from the throwable, and the same flag is
   * handed to HelperUtils.manageFailure.
   */
  private final boolean includeDebugInfo;

  /**
   * Uses the 300-second default, but the chain passes through the four-argument constructor with
   * topLevel true, so no idle timer runs for handlers built here.
   */
  public AuthApiVertxProxyHandler(Vertx vertx, AuthApi service){
      this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  /**
   * Marks the handler as top level, so timeoutInSecond is stored but the idle timer is not
   * started.
   */
  public AuthApiVertxProxyHandler(Vertx vertx, AuthApi service, long timeoutInSecond){
      this(vertx, service, true, timeoutInSecond);
  }

  /**
   * Debug info stays off unless the five-argument constructor is used.
   */
  public AuthApiVertxProxyHandler(Vertx vertx, AuthApi service, boolean topLevel, long timeoutSeconds){
      this(vertx, service, topLevel, timeoutSeconds, false);
  }
  public AuthApiVertxProxyHandler(Vertx vertx, AuthApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    // Vert.x keeps one default codec per class and throws IllegalStateException if one is already
    // registered, so the exception is swallowed to let several handlers share one Vertx instance;
    // the codec is what lets ServiceException objects travel as replies.
    try {
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class, new ServiceExceptionMessageCodec());
    } catch (IllegalStateException ex) {}
    // The idle timer runs only for non-top-level handlers whose timeout is not -1.
    if (timeoutSeconds != -1 && !topLevel) {
      // Checks twice per timeout window, capped at 10 seconds: a 10-second timeout gives 10 * 1000
      // / 2 = 5000 ms, while 300 seconds gives 150000 ms, which is capped to 10000.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      timerID = -1;
    }
    // Starts the idle clock at construction, so a handler that never receives a message still
    // times out after timeoutSeconds.
    accessed();
  }

  /**
   * Timer callback; the timer id argument is not used. The limit is converted to nanoseconds to
   * match System.nanoTime, e.g. 300 s becomes 300 * 1000000000 = 3e11 ns, and the handler closes
   * only when the gap is strictly greater.
   */
  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    // Top-level handlers and those with timeout -1 have no timer to cancel.
    if (timerID != -1) {
      vertx.cancelTimer(timerID);
    }
    super.close();
  }

  private void accessed() {
    this.lastAccessed = System.nanoTime();
  }

  /**
   * Dispatches one event-bus message by its action header. A missing action, a missing context or
   * an unknown action goes to the outer catch and gets a 500 reply. Exceptions thrown while
   * building arguments or calling the service go to the per-case catch and
   * HelperUtils.manageFailure instead. Asynchronous failures are answered inside the result
   * handler.
   */
  @Override
  public void handle(Message<JsonObject> msg) {
    try{
      JsonObject json = msg.body();
      String action = msg.headers().get("action");
      // Checked before accessed(), so a message without an action does not count as activity for
      // the idle timer.
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      accessed();
      switch (action) {
        case "getPreLoginWhiteLabelInfo": {
          // Every action needs the serialized ServiceRequest under "context"; its params hold the
          // path, query, header, cookie and body sections that searchInJson reads.
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // Reply pattern shared by every case: a ServiceException cause is sent as is,
              // keeping its code; any other cause is wrapped with code -1 and its message; a
              // success replies with the result's JSON, or null when the result is null.
              service.getPreLoginWhiteLabelInfo(request , res -> {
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
        case "ssoLoginUrl": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // The id comes from the first of path, query, header, cookie or body that holds it
              // and is cast to String; a non-string value throws ClassCastException, which the
              // catch below passes to manageFailure.
              service.ssoLoginUrl((java.lang.String)searchInJson(json_, "id") , request , res -> {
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
        case "preAuth": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // Same lookup and String cast as ssoLoginUrl, for the email parameter.
              service.preAuth((java.lang.String)searchInJson(json_, "email") , request , res -> {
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
        case "login": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // A present body must be a JSON object and is wrapped in FeCredentials; an absent or
              // null body passes null to the service instead of failing here.
              service.login(searchOptionalInJson(json_, "body").map(JsonObject.class::cast).map(j -> new FeCredentials(j)).orElse(null) , request , res -> {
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
        case "otpVerify": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // Same body handling as login, wrapped in OtpSetup.
              service.otpVerify(searchOptionalInJson(json_, "body").map(JsonObject.class::cast).map(j -> new OtpSetup(j)).orElse(null) , request , res -> {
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
        case "getMe": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              service.getMe(request , res -> {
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
        case "getPeers": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              service.getPeers(request , res -> {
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
        case "logout": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // The raw body value, whatever its JSON type and possibly null, is wrapped in a
              // RequestParameter without conversion; stop, restart and lock do the same.
              service.logout(RequestParameter.create(searchInJson(json_, "body")) , request , res -> {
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
        case "stop": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              service.stop(RequestParameter.create(searchInJson(json_, "body")) , request , res -> {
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
        case "restart": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              service.restart(RequestParameter.create(searchInJson(json_, "body")) , request , res -> {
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
        case "otpOperationVerify": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // The body becomes a TwoFactorOperation when present, otherwise null.
              service.otpOperationVerify(searchOptionalInJson(json_, "body").map(JsonObject.class::cast).map(j -> new TwoFactorOperation(j)).orElse(null) , request , res -> {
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
        case "lock": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              service.lock(RequestParameter.create(searchInJson(json_, "body")) , request , res -> {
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
        case "unlock": {
          JsonObject context = json.getJsonObject("context");
          if(context == null){
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest request = new ServiceRequest(context);
          JsonObject json_ = request.getParams();
          try{
              // The body becomes a ValueHolder when present, otherwise null.
              service.unlock(searchOptionalInJson(json_, "body").map(JsonObject.class::cast).map(j -> new ValueHolder(j)).orElse(null) , request , res -> {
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
        // Unknown actions are rejected through the outer catch with a 500 reply.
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
   * Finds a named parameter in a ServiceRequest params object. The name "body" returns the whole
   * body value. Any other name is searched in path, query, header, cookie and then body, and the
   * first section holding the key wins: with id in both path and query, the path value is
   * returned. A key present with a null value stops the search and yields null. Path, query,
   * header and cookie must be present as objects, because containsKey is called on each in turn.
   */
  public static java.lang.Object searchInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getValue("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return (json_.getJsonObject("path").getValue(name));
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getValue(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getValue(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getValue(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getValue(name);
    }
    return null;
  }

  /**
   * Both an absent key and a key holding null become Optional.empty().
   */
  public static java.util.Optional<java.lang.Object> searchOptionalInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchInJson(json, name));
  }
  /**
   * Same search order as searchInJson, but reads through JsonObject.getInteger, so a value that is
   * not a number fails with ClassCastException instead of being returned.
   */
  public static java.lang.Integer searchIntegerInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getInteger("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return json_.getJsonObject("path").getInteger(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getInteger(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getInteger(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getInteger(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getInteger(name);
    }
    return null;
  }

  public static java.util.Optional<java.lang.Integer> searchOptionalIntegerInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchIntegerInJson(json, name));
  }
  /**
   * Same search order, but casts the raw value to Character, so any value not stored as a
   * Character throws ClassCastException.
   */
  public static java.lang.Character searchCharInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return (java.lang.Character)json_.getValue("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return (java.lang.Character)json_.getJsonObject("path").getValue(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return (java.lang.Character)json_.getJsonObject("query").getValue(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return (java.lang.Character)json_.getJsonObject("header").getValue(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return (java.lang.Character)json_.getJsonObject("cookie").getValue(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return (java.lang.Character)json_.getJsonObject("body").getValue(name);
    }
    return null;
  }

  public static java.util.Optional<java.lang.Character> searchOptionalCharacterInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchCharInJson(json, name));
  }
  /**
   * Long counterpart of searchIntegerInJson, reading each section through getLong.
   */
  public static java.lang.Long searchLongInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getLong("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return json_.getJsonObject("path").getLong(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getLong(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getLong(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getLong(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getLong(name);
    }
    return null;
  }

  public static java.util.Optional<java.lang.Long> searchOptionalLongInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchLongInJson(json, name));
  }
  /**
   * Double counterpart of searchIntegerInJson, reading each section through getDouble.
   */
  public static java.lang.Double searchDoubleInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getDouble("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return json_.getJsonObject("path").getDouble(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getDouble(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getDouble(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getDouble(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getDouble(name);
    }
    return null;
  }

  public static java.util.Optional<java.lang.Double> searchOptionalDoubleInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchDoubleInJson(json, name));
  }
  /**
   * String counterpart of searchIntegerInJson, reading each section through getString.
   */
  public static java.lang.String searchStringInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getString("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return json_.getJsonObject("path").getString(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getString(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getString(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getString(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getString(name);
    }
    return null;
  }

  public static java.util.Optional<java.lang.String> searchOptionalStringInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchStringInJson(json, name));
  }
  /**
   * JsonArray counterpart, reading each section through getJsonArray; with the name "body" it
   * returns the body itself as an array.
   */
  public static io.vertx.core.json.JsonArray searchJsonArrayInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getJsonArray("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return json_.getJsonObject("path").getJsonArray(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getJsonArray(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getJsonArray(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getJsonArray(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getJsonArray(name);
    }
    return null;
  }

  public static java.util.Optional<JsonArray> searchOptionalJsonArrayInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchJsonArrayInJson(json, name));
  }
  /**
   * JsonObject counterpart; with the name "body" it returns the body itself as a JsonObject.
   */
  public static io.vertx.core.json.JsonObject searchJsonObjectInJson(io.vertx.core.json.JsonObject json_, java.lang.String name) {
              if("body".equals(name)) {
                return json_.getJsonObject("body");
              }
    if (json_.getJsonObject("path").containsKey(name)) {
      return json_.getJsonObject("path").getJsonObject(name);
    }
    if (json_.getJsonObject("query").containsKey(name)) {
      return json_.getJsonObject("query").getJsonObject(name);
    }
    if (json_.getJsonObject("header").containsKey(name)) {
      return json_.getJsonObject("header").getJsonObject(name);
    }
    if (json_.getJsonObject("cookie").containsKey(name)) {
      return json_.getJsonObject("cookie").getJsonObject(name);
    }
    if (json_.getJsonObject("body").containsKey(name)) {
      return json_.getJsonObject("body").getJsonObject(name);
    }
    return null;
  }

  /**
   * Empty when the key is missing from every section or maps to null.
   */
  public static java.util.Optional<io.vertx.core.json.JsonObject> searchOptionalJsonObjectInJson(io.vertx.core.json.JsonObject json, java.lang.String name) {
    return java.util.Optional.ofNullable(searchJsonObjectInJson(json, name));
  }
}
