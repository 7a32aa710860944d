/*
 * Dispatches event-bus messages to a CertificatesApi service: the "action" header picks the
 * operation, the message's "context" object is rebuilt as a ServiceRequest, and arguments are
 * pulled from that request's params. The service's asynchronous result is sent back as the
 * result's JSON, or as a ServiceException on failure. When built as a non-top-level handler with a
 * timeout, a periodic timer closes the handler once no message has arrived for timeoutSeconds;
 * handle() refreshes the shared lastAccessed timestamp that the timer reads. The static search
 * helpers look up a key across the path, query, header, cookie and body sections of a params
 * object.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.NamedCertificate;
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

public class CertificatesApiVertxProxyHandler extends ProxyHandler {

  /**
   * Measured in seconds: 5 * 60 = 300.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes
  private final Vertx vertx;
  private final CertificatesApi service;
  /**
   * Holds -1 when no periodic timer was started, which close() checks before cancelling.
   */
  private final long timerID;
  /**
   * A System.nanoTime() reading, written by accessed() and compared against the timeout by
   * checkTimedOut().
   */
  private long lastAccessed;
  private final long timeoutSeconds;
  private final boolean includeDebugInfo;

  /**
   * Delegates with the 300-second default, but it arrives at the constructor that passes topLevel
   * = true, so no idle timer is started.
   */
  public CertificatesApiVertxProxyHandler(Vertx vertx, CertificatesApi service){
     this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  /**
   * Passes topLevel = true, so timeoutInSecond is stored but never starts an idle timer.
   */
  public CertificatesApiVertxProxyHandler(Vertx vertx, CertificatesApi service, long timeoutInSecond){
     this(vertx, service, true, timeoutInSecond);
  }

  public CertificatesApiVertxProxyHandler(Vertx vertx, CertificatesApi service, boolean topLevel, long timeoutSeconds){
     this(vertx,service, topLevel, timeoutSeconds, false);
  }

  public CertificatesApiVertxProxyHandler(Vertx vertx, CertificatesApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
      this.vertx = vertx;
      this.service = service;
      this.includeDebugInfo = includeDebugInfo;
      this.timeoutSeconds = timeoutSeconds;
      try {
        // Vert.x throws IllegalStateException when a default codec is already registered for the
        // class, so a second handler on the same Vertx instance swallows it and reuses the
        // existing codec.
        this.vertx.eventBus().registerDefaultCodec(ServiceException.class, new ServiceExceptionMessageCodec());
      } catch (IllegalStateException ex) {}
      // A timeout of -1 or a top-level handler disables idle closing.
      if (timeoutSeconds != -1 && !topLevel) {
        // The check runs every half timeout, capped at 10 seconds. For 300 seconds, 300 * 1000 / 2
        // = 150000 ms, capped to 10000; for 10 seconds, 5000 ms. A handler may therefore outlive
        // its timeout by up to one period.
        long period = timeoutSeconds * 1000 / 2;
        if (period > 10000) {
          period = 10000;
        }
        this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
      } else {
        timerID = -1;
      }
      // Sets the starting point so the first timer check measures idleness from construction
      // rather than from zero.
      accessed();
  }

  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    // Converts seconds to nanoseconds: 300 gives 300,000,000,000 ns. Subtracting two nanoTime
    // readings keeps the comparison correct even if the raw values wrap.
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    // Cancels the timer only if one was started, so closing a top-level handler skips the cancel.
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
      // The header value must match one of the case labels below exactly; anything else falls to
      // the default branch.
      String action = msg.headers().get("action");
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Only messages that carry an action refresh the idle clock; a message with no action throws
      // before reaching this line.
      accessed();
      switch (action) {
        case "createCertificate": {
          // Each action requires a "context" object; without it the outer catch replies with a
          // 500.
          JsonObject jsonContext = json.getJsonObject("context");
          if (jsonContext == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          } else {
              io.vertx.ext.web.api.service.ServiceRequest serviceRequest = new io.vertx.ext.web.api.service.ServiceRequest(jsonContext);
              // Params holds the path, query, header, cookie and body sections that the search
              // helpers walk.
              JsonObject params = serviceRequest.getParams();
              try{
                // A missing body is passed as null. A body that is not a JSON object makes the
                // cast throw, and the catch below passes that to HelperUtils.manageFailure.
                service.createCertificate(
                  searchOptionalInJson(params, "body").map(o -> (JsonObject)o).map(jsonBody -> new io.zalnetia.common.model.NamedCertificate(jsonBody)).orElse(null),
  
                  serviceRequest,
                  res -> {
                    // A ServiceException is replied as-is so its code survives. Any other cause is
                    // wrapped with code -1 and the cause's message.
                    if (res.failed()) {
                          if (res.cause() instanceof ServiceException) {
                              msg.reply(res.cause());
                          } else {
                              msg.reply(new ServiceException(-1, res.cause().getMessage()));
                          }
                      } else {
                          // A successful null result is replied as a null body; otherwise the
                          // result is serialized with toJson().
                          msg.reply(res.result() == null ? null : res.result().toJson());
                      }
  
  
                  }
                );
              }catch (Exception e){
                  // Handles exceptions thrown synchronously by the service call, so they never
                  // reach the outer 500 reply.
                  HelperUtils.manageFailure(msg, e, includeDebugInfo);
              }
          }
          break;
        }
        case "deleteCertificate": {
          JsonObject jsonContext = json.getJsonObject("context");
          if (jsonContext == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          } else {
              io.vertx.ext.web.api.service.ServiceRequest serviceRequest = new io.vertx.ext.web.api.service.ServiceRequest(jsonContext);
              JsonObject params = serviceRequest.getParams();
              try{
                service.deleteCertificate(
                  (String)searchInJson(params, "certificateId"),
  
                  serviceRequest,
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
              }catch (Exception e){
                  HelperUtils.manageFailure(msg, e, includeDebugInfo);
              }
          }
          break;
        }
        case "listCertificates": {
          JsonObject jsonContext = json.getJsonObject("context");
          if (jsonContext == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          } else {
              io.vertx.ext.web.api.service.ServiceRequest serviceRequest = new io.vertx.ext.web.api.service.ServiceRequest(jsonContext);
              JsonObject params = serviceRequest.getParams();
              try{
                // This operation needs no arguments beyond the request context.
                service.listCertificates(
  
                  serviceRequest,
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
              }catch (Exception e){
                  HelperUtils.manageFailure(msg, e, includeDebugInfo);
              }
          }
          break;
        }
        default: {
          // Unknown actions are answered by the outer catch with a 500 ServiceException.
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    } catch (Throwable t) {
      // Failures outside the per-action try blocks (missing action, missing context, unknown
      // action) get code 500, with generated debug info only when includeDebugInfo is set.
      if (includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      // After replying, the throwable is rethrown so the caller of handle() also sees the failure.
      throw t;
    }
  }
  
  /**
   * The key "body" returns the whole body value. Any other key is looked up in path, query,
   * header, cookie, then body, and the first section containing the key wins, even when its value
   * is null. For example, "certificateId" present in both path and query yields the path value.
   * For non-"body" keys, every section checked before a match must be present, because each
   * getJsonObject result is dereferenced directly.
   */
  public static Object searchInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getValue("body");

    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getValue(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getValue(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getValue(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getValue(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getValue(key);

    return null;
  }

  public static Optional<Object> searchOptionalInJson(JsonObject json, String key) {
    // A key that is absent, or present with a null value, gives an empty Optional.
    return Optional.ofNullable(searchInJson(json, key));
  }

  /**
   * Follows the same section order as searchInJson, but reads the value through getInteger, which
   * narrows any JSON number and throws on a non-numeric value.
   */
  public static Integer searchIntegerInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getInteger("body");
        
    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getInteger(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getInteger(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getInteger(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getInteger(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getInteger(key);
    
    return null;
  }

  public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchIntegerInJson(json, key));
  }

  public static Character searchCharInJson(JsonObject json, String key) {
    // Casts the raw value directly to Character, so a value stored as a string or number throws
    // ClassCastException.
    if ("body".equals(key))
        return (Character)json.getValue("body");

    if (json.getJsonObject("path").containsKey(key))
        return (Character)json.getJsonObject("path").getValue(key);
    if (json.getJsonObject("query").containsKey(key))
        return (Character)json.getJsonObject("query").getValue(key);
    if (json.getJsonObject("header").containsKey(key))
        return (Character)json.getJsonObject("header").getValue(key);
    if (json.getJsonObject("cookie").containsKey(key))
        return (Character)json.getJsonObject("cookie").getValue(key);
    if (json.getJsonObject("body").containsKey(key))
        return (Character)json.getJsonObject("body").getValue(key);

    return null;
  }

  public static Optional<Character> searchOptionalCharacterInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchCharInJson(json, key));
  }

  /**
   * Follows the same section order, reading through getLong, which converts any JSON number to a
   * long.
   */
  public static Long searchLongInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getLong("body");
        
    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getLong(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getLong(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getLong(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getLong(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getLong(key);

    return null;
  }

  public static Optional<Long> searchOptionalLongInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchLongInJson(json, key));
  }

  /**
   * Follows the same section order, reading through getDouble, which converts any JSON number to a
   * double.
   */
  public static Double searchDoubleInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getDouble("body");
        
    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getDouble(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getDouble(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getDouble(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getDouble(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getDouble(key);

    return null;
  }

  public static Optional<Double> searchOptionalDoubleInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchDoubleInJson(json, key));
  }

  /**
   * Follows the same section order; getString is used, so the stored value must be a string, or a
   * type getString can convert.
   */
  public static String searchStringInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getString("body");

    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getString(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getString(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getString(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getString(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getString(key);

    return null;
  }

  public static Optional<String> searchOptionalStringInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchStringInJson(json, key));
  }  

  /**
   * Follows the same section order, returning the value as a JsonArray; a stored List is converted
   * by getJsonArray.
   */
  public static JsonArray searchJsonArrayInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getJsonArray("body");
            
    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getJsonArray(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getJsonArray(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getJsonArray(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getJsonArray(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getJsonArray(key);

    return null;
  }

  public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchJsonArrayInJson(json, key));
  }  

  /**
   * Follows the same section order, returning the value as a JsonObject; a stored Map is converted
   * by getJsonObject.
   */
  public static JsonObject searchJsonObjectInJson(JsonObject json, String key) {
    if ("body".equals(key))
      return json.getJsonObject("body");

    if (json.getJsonObject("path").containsKey(key))
      return json.getJsonObject("path").getJsonObject(key);
    if (json.getJsonObject("query").containsKey(key))
      return json.getJsonObject("query").getJsonObject(key);
    if (json.getJsonObject("header").containsKey(key))
      return json.getJsonObject("header").getJsonObject(key);
    if (json.getJsonObject("cookie").containsKey(key))
      return json.getJsonObject("cookie").getJsonObject(key);
    if (json.getJsonObject("body").containsKey(key))
      return json.getJsonObject("body").getJsonObject(key);

    return null;
  }

  public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json, String key) {
    return Optional.ofNullable(searchJsonObjectInJson(json, key));
  }
  
}
