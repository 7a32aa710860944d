/*
 * Receives event-bus messages for AdvancedSettingsApi and turns each into a call on the wrapped
 * service, chosen by the message's "action" header. For each request it rebuilds a ServiceRequest
 * from the message's "context" object, reads the "body" parameter from that request's params,
 * calls the matching service method, and replies with the result's JSON or with a
 * ServiceException. The constructor registers the ServiceException codec. When the handler is not
 * top-level and its timeout is not -1, the constructor also starts a periodic timer that closes
 * the handler after a period with no messages; handle refreshes the last-access time on each valid
 * request. The static search helpers look up a named parameter in a params object split into path,
 * query, header, cookie and body sections.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.CacheSettings;
import io.zalnetia.common.model.ThrottlingSchedules;
import io.zalnetia.common.model.ServerSettings;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.serviceproxy.HelperUtils;
import io.vertx.serviceproxy.ProxyHandler;
import io.vertx.serviceproxy.ServiceException;
import io.vertx.serviceproxy.ServiceExceptionMessageCodec;

import java.util.Optional;

@SuppressWarnings({"unchecked", "rawtypes"})
public class AdvancedSettingsApiVertxProxyHandler extends ProxyHandler {

  // 300 seconds. The two- and three-argument constructors pass topLevel as true, so on those paths
  // this value never starts an expiry timer.
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  private final Vertx vertx;
  private final AdvancedSettingsApi service;
  // Holds -1 when no expiry timer was started; close checks this before cancelling.
  private final long timerID;
  // Stored in System.nanoTime units, which only mean something as a difference. checkTimedOut
  // compares it against the current nanoTime.
  private long lastAccessed;
  // A value of -1 disables expiry. A positive value sets both the allowed idle time and, after
  // halving, the timer period.
  private final long timeoutSeconds;
  // When true, replies for failures built in this class carry debug info made from the throwable,
  // and the flag is also passed to HelperUtils.manageFailure.
  private final boolean includeDebugInfo;

  public AdvancedSettingsApiVertxProxyHandler(Vertx vertx, AdvancedSettingsApi service){
      // Delegates with the 300-second default. Through the next constructor, topLevel ends up
      // true.
      this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  public AdvancedSettingsApiVertxProxyHandler(Vertx vertx, AdvancedSettingsApi service, long timeoutInSecond){
      // Fixes topLevel to true, so no timer is started whatever timeoutInSecond is.
      this(vertx, service, true, timeoutInSecond);
  }

  public AdvancedSettingsApiVertxProxyHandler(Vertx vertx, AdvancedSettingsApi service, boolean topLevel, long timeoutSeconds) {
      // Debug info is off by default.
      this(vertx, service, topLevel, timeoutSeconds, false);
  }
  public AdvancedSettingsApiVertxProxyHandler(Vertx vertx, AdvancedSettingsApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
      this.vertx = vertx;
      this.service = service;
      this.includeDebugInfo = includeDebugInfo;
      this.timeoutSeconds = timeoutSeconds;
      // Registering a second default codec for the same class on one Vertx throws
      // IllegalStateException. Swallowing it lets several handlers be built on the same instance.
      try {
        this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
            new ServiceExceptionMessageCodec());
      } catch (IllegalStateException ex) {
      }
      // Only non-top-level handlers with a timeout other than -1 get a periodic idle check.
      if (timeoutSeconds != -1 && !topLevel) {
        // The check runs every half timeout in milliseconds, capped at 10 s. For example, a 4 s
        // timeout gives 2000 ms, while 300 s gives 150000, which is capped to 10000.
        long period = timeoutSeconds * 1000 / 2;
        if (period > 10000) {
          period = 10000;
        }
        this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
      } else {
        this.timerID = -1;
      }
      // Sets the initial access time so the first idle check measures from construction rather
      // than from zero.
      accessed();
  }

  // Elapsed nanoseconds are compared with the timeout scaled to nanoseconds. The multiplication is
  // done in long because timeoutSeconds is long. A 60 s timeout allows 60,000,000,000 ns, and
  // because the check runs once per period, closing can come up to one period after expiry.
  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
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
      if (action == null) throw new IllegalStateException("action not specified");
      accessed();
      switch (action) {
        // Every case follows one pattern: a missing "context" is an error, the service is called
        // with the request, and the asynchronous result is turned into a reply.
        case "getPrivateAdvancedSettings": {
          JsonObject requestJson = json.getJsonObject("context");
          if (requestJson == null)
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"" );
          // The context JSON carries the whole request. getParams gives the parsed parameter
          // sections that searchInJson reads.
          io.vertx.ext.web.api.service.ServiceRequest request = new io.vertx.ext.web.api.service.ServiceRequest(requestJson);
          JsonObject params = request.getParams();
          try {
            // The raw body value is wrapped in a RequestParameter. When the request has no body it
            // is null and is still wrapped.
            service.getPrivateAdvancedSettings(io.vertx.ext.web.validation.RequestParameter.create(searchInJson(params, "body")),request,res -> {
              // A ServiceException cause is forwarded as it is, keeping its code. Any other
              // failure becomes a ServiceException with code -1 and only the cause's message.
              if (res.failed()) {
                if (res.cause() instanceof ServiceException) {
                  msg.reply(res.cause());
                } else {
                  msg.reply(new ServiceException(-1, res.cause().getMessage()));
                }
              } else {
                // A null result is replied as a null body rather than being treated as a failure.
                msg.reply(res.result() == null ? null : res.result().toJson());
              }
            });
          } catch (Exception e) {
            // Exceptions thrown synchronously by the service call are answered here through
            // manageFailure, so they do not reach the outer catch that replies with code 500.
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
        case "getPublicAdvancedSettings": {
          JsonObject requestJson = json.getJsonObject("context");
          if (requestJson == null)
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"" );
          io.vertx.ext.web.api.service.ServiceRequest request = new io.vertx.ext.web.api.service.ServiceRequest(requestJson);
          JsonObject params = request.getParams();
          try {
            // Same flow as the private getter, calling the public variant with the wrapped body.
            service.getPublicAdvancedSettings(io.vertx.ext.web.validation.RequestParameter.create(searchInJson(params, "body")),request,res -> {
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
          } catch (Exception e) {
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
        case "updatePrivateAdvancedSettings": {
//io.zalnetia.common.model.CacheSettings
          JsonObject requestJson = json.getJsonObject("context");
          if (requestJson == null)
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"" );
          io.vertx.ext.web.api.service.ServiceRequest request = new io.vertx.ext.web.api.service.ServiceRequest(requestJson);
          JsonObject params = request.getParams();
          try {
            // A missing body is passed to the service as null. A body that is not a JSON object
            // fails the cast inside this try, so it goes to manageFailure.
            service.updatePrivateAdvancedSettings((io.zalnetia.common.model.CacheSettings)searchOptionalInJson(params, "body").map(x -> (JsonObject)x).map(x -> new CacheSettings(x)).orElse(null),request,res -> {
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
          } catch (Exception e) {
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
        case "verifyPrivateAdvancedSettings": {
//io.zalnetia.common.model.ThrottlingSchedules
          JsonObject requestJson = json.getJsonObject("context");
          if (requestJson == null)
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"" );
          io.vertx.ext.web.api.service.ServiceRequest request = new io.vertx.ext.web.api.service.ServiceRequest(requestJson);
          JsonObject params = request.getParams();
          try {
            // The body is decoded as ThrottlingSchedules. Absent and invalid bodies are handled as
            // in the previous case.
            service.verifyPrivateAdvancedSettings((io.zalnetia.common.model.ThrottlingSchedules)searchOptionalInJson(params, "body").map(x -> (JsonObject)x).map(x -> new ThrottlingSchedules(x)).orElse(null),request,res -> {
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
          } catch (Exception e) {
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
        case "updatePublicAdvancedSettings": {
//io.zalnetia.common.model.ServerSettings
          JsonObject requestJson = json.getJsonObject("context");
          if (requestJson == null)
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"" );
          io.vertx.ext.web.api.service.ServiceRequest request = new io.vertx.ext.web.api.service.ServiceRequest(requestJson);
          JsonObject params = request.getParams();
          try {
            // The body is decoded as ServerSettings, with the same handling of absent and invalid
            // bodies.
            service.updatePublicAdvancedSettings((io.zalnetia.common.model.ServerSettings)searchOptionalInJson(params, "body").map(x -> (JsonObject)x).map(x -> new ServerSettings(x)).orElse(null),request,res -> {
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
          } catch (Exception e) {
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
        case "getCacheFolderMigrationStatus": {
          JsonObject requestJson = json.getJsonObject("context");
          if (requestJson == null)
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"" );
          io.vertx.ext.web.api.service.ServiceRequest request = new io.vertx.ext.web.api.service.ServiceRequest(requestJson);
          JsonObject params = request.getParams();
          try {
            // Like the two getters, this passes the raw body wrapped in a RequestParameter rather
            // than a decoded model.
            service.getCacheFolderMigrationStatus(io.vertx.ext.web.validation.RequestParameter.create(searchInJson(params, "body")),request,res -> {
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
          } catch (Exception e) {
            HelperUtils.manageFailure(msg, e, includeDebugInfo);
          }
          break;
        }
        default: {
          // An action matching no case reaches the outer catch, like a missing action.
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    } catch (Throwable t) {
      // Failures raised outside the per-case try blocks get a code-500 reply, with debug info when
      // enabled. The throwable is then rethrown, so it leaves handle after the reply has been
      // sent.
      if (includeDebugInfo) msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      else msg.reply(new ServiceException(500, t.getMessage()));
      throw t;
    }
  }
// The name "body" returns the whole body value. Any other name is looked up in path, query,
// header, cookie and then body, and the first section containing the key wins; for example, "id"
// present in both query and body yields the query value. Each of these sections must be present,
// because getJsonObject returns null for a missing key and containsKey would then fail. The result
// is null only when no section has the key.
public static java.lang.Object searchInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getValue("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getValue(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getValue(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getValue(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getValue(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getValue(name);
    return null;
}
public static java.util.Optional<java.lang.Object> searchOptionalInJson(JsonObject json, String name) {
  // An empty Optional covers both an absent key and a key stored with a null value.
  return Optional.ofNullable(searchInJson(json, name));
}
// Same search order as searchInJson, but each hit is read with the typed getInteger getter.
public static java.lang.Integer searchIntegerInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getInteger("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getInteger(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getInteger(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getInteger(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getInteger(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getInteger(name);
    return null;
}
// An empty Optional stands for not found or null.
public static java.util.Optional<java.lang.Integer> searchOptionalIntegerInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchIntegerInJson(json, name));
}
// Unlike the other variants, this casts the raw value to Character rather than using a typed
// JsonObject getter.
public static java.lang.Character searchCharInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return (java.lang.Character) json.getValue("body");
    if (json.getJsonObject("path").containsKey(name))
      return (java.lang.Character) json.getJsonObject("path").getValue(name);
    if (json.getJsonObject("query").containsKey(name))
      return (java.lang.Character) json.getJsonObject("query").getValue(name);
    if (json.getJsonObject("header").containsKey(name))
      return (java.lang.Character) json.getJsonObject("header").getValue(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return (java.lang.Character) json.getJsonObject("cookie").getValue(name);
    if (json.getJsonObject("body").containsKey(name))
      return (java.lang.Character) json.getJsonObject("body").getValue(name);
    return null;
}
public static java.util.Optional<java.lang.Character> searchOptionalCharacterInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchCharInJson(json, name));
}
// Same search order, reading a hit with getLong.
public static java.lang.Long searchLongInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getLong("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getLong(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getLong(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getLong(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getLong(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getLong(name);
    return null;
}
public static java.util.Optional<java.lang.Long> searchOptionalLongInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchLongInJson(json, name));
}
// Same search order, reading a hit with getDouble.
public static java.lang.Double searchDoubleInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getDouble("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getDouble(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getDouble(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getDouble(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getDouble(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getDouble(name);
    return null;
}
public static java.util.Optional<java.lang.Double> searchOptionalDoubleInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchDoubleInJson(json, name));
}
// Same search order, reading a hit with getString.
public static java.lang.String searchStringInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getString("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getString(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getString(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getString(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getString(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getString(name);
    return null;
}
public static java.util.Optional<java.lang.String> searchOptionalStringInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchStringInJson(json, name));
}
// Same search order, returning the hit as a JsonArray.
public static io.vertx.core.json.JsonArray searchJsonArrayInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getJsonArray("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getJsonArray(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getJsonArray(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getJsonArray(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getJsonArray(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getJsonArray(name);
    return null;
}
public static java.util.Optional<io.vertx.core.json.JsonArray> searchOptionalJsonArrayInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchJsonArrayInJson(json, name));
}
// Same search order, returning the hit as a JsonObject. For "body" this returns the whole body
// section as an object.
public static io.vertx.core.json.JsonObject searchJsonObjectInJson(JsonObject json, String name) {
    if ("body".equals(name))
      return json.getJsonObject("body");
    if (json.getJsonObject("path").containsKey(name))
      return json.getJsonObject("path").getJsonObject(name);
    if (json.getJsonObject("query").containsKey(name))
      return json.getJsonObject("query").getJsonObject(name);
    if (json.getJsonObject("header").containsKey(name))
      return json.getJsonObject("header").getJsonObject(name);
    if (json.getJsonObject("cookie").containsKey(name))
      return json.getJsonObject("cookie").getJsonObject(name);
    if (json.getJsonObject("body").containsKey(name))
      return json.getJsonObject("body").getJsonObject(name);
    return null;
}
// Wraps the object lookup. An empty Optional means the key was absent or null.
public static java.util.Optional<io.vertx.core.json.JsonObject> searchOptionalJsonObjectInJson(JsonObject json, String name) {
  return Optional.ofNullable(searchJsonObjectInJson(json, name));
}

}
