/*
 * Serves the four interface-settings operations of InterfacesApi over the Vert.x event bus by
 * decoding each message and invoking the matching service method. handle reads the "action"
 * header, rebuilds a ServiceRequest from the body's "context" object, calls the service and turns
 * its async result into exactly one reply: JSON on success or a ServiceException on failure. A
 * periodic timer, used only by non-top-level handlers with a timeout, closes the handler once no
 * message has arrived for timeoutSeconds; handle and the timer share lastAccessed for this. The
 * static search helpers resolve a named request parameter across the path, query, header, cookie
 * and body sections of the request params.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettingsPatch;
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

public class InterfacesApiVertxProxyHandler extends ProxyHandler {

    /**
     * Timeout in seconds, so 5 * 60 is 300; it is used by the two-argument constructor, which
     * still passes topLevel true, so no expiry timer is started on that path.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
    private final Vertx vertx;
    private final InterfacesApi service;
    /**
     * Holds the id of the periodic expiry timer, or -1 when none was started; close relies on the
     * -1 sentinel to decide whether there is a timer to cancel.
     */
    private final long timerID;
    /**
     * Holds a System.nanoTime reading rather than wall-clock time, so it can only be compared with
     * other nanoTime values, as checkTimedOut does.
     */
    private long lastAccessed;
    private final long timeoutSeconds;
    private final boolean includeDebugInfo;

    public InterfacesApiVertxProxyHandler(Vertx vertx, InterfacesApi service){
      this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
    }
    /**
     * Passes topLevel true, so this and the two-argument constructor never start the expiry timer
     * whatever timeoutInSecond is.
     */
    public InterfacesApiVertxProxyHandler(Vertx vertx, InterfacesApi service, long timeoutInSecond){
      this(vertx, service, true, timeoutInSecond);
    }
    public InterfacesApiVertxProxyHandler(Vertx vertx, InterfacesApi service, boolean topLevel, long timeoutSeconds){
      this(vertx, service, topLevel, timeoutSeconds, false);
    }
    /**
     * Sets timeoutSeconds before the timer is created, because the timer's callback reads it to
     * decide expiry.
     */
    public InterfacesApiVertxProxyHandler(Vertx vertx, InterfacesApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
      this.vertx = vertx;
      this.service = service;
      this.includeDebugInfo = includeDebugInfo;
      this.timeoutSeconds = timeoutSeconds;
      // Several handlers can share one Vertx, and a second default-codec registration for the same
      // class throws IllegalStateException; swallowing it lets every instance after the first
      // still be built.
      try {
        this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
            new ServiceExceptionMessageCodec());
      } catch (IllegalStateException ex) {
      }
      // A timeout of -1 disables expiry. Only non-top-level handlers are timed out; top-level ones
      // stay until closed explicitly.
      if (timeoutSeconds != -1 && !topLevel) {
        // Checks twice per timeout window, capped at every 10 s: a 300 s timeout gives 150000 ms,
        // cut to 10000, while an 8 s timeout gives 4000 ms.
        long period = timeoutSeconds * 1000 / 2;
        if (period > 10000) {
          period = 10000;
        }
        this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
      } else {
        this.timerID = -1;
      }
      // Starts the idle clock at construction, so a handler that never receives a message still
      // expires one timeout after creation.
      accessed();
    }

    private void checkTimedOut(long id) {
      long now = System.nanoTime();
      // Converts seconds to nanoseconds to match nanoTime: 300 s becomes 300000000000 ns of idle
      // time before close is called.
      if (now - lastAccessed > timeoutSeconds * 1000000000) {
        close();
      }
    }

    @Override
    public void close() {
      // Cancels the expiry timer first so it cannot fire again after the handler is closed, then
      // lets the superclass finish closing.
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
        // Rejecting a missing action before accessed() is called means malformed messages do not
        // refresh the idle clock.
        if (action == null) {
          throw new IllegalStateException("action not specified");
        }
        accessed();
        switch (action) {
          case "getFileSystemInterfaceSettings": {
            // Every action needs the serialized ServiceRequest under "context"; without it the
            // outer catch replies with status 500.
            JsonObject serviceRequestJson = json.getJsonObject("context");
            if(serviceRequestJson == null){
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(serviceRequestJson);
            context.getParams();
            try {
              service.getFileSystemInterfaceSettings(context ,res -> {
                // A ServiceException from the service is forwarded unchanged so its failure code
                // reaches the caller; any other cause is wrapped with code -1 and only its message
                // kept.
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // A null result is replied as a null body rather than failing on toJson.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });
            } catch (Exception e) {
              HelperUtils.manageFailure(msg, e, includeDebugInfo);
            }
            break;
          }
          case "updateFileSystemInterfaceSettings": {
            JsonObject serviceRequestJson = json.getJsonObject("context");
            if(serviceRequestJson == null){
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(serviceRequestJson);
            JsonObject params = context.getParams();
            try {
              // The patch comes from params' top-level "body" value. When it is absent or JSON
              // null, the Optional is empty and null is passed to the service; a non-object body
              // fails the cast inside the try and goes to manageFailure.
              service.updateFileSystemInterfaceSettings((FeInterfaceSettingsPatch)searchOptionalInJson(params,"body").map(v -> (JsonObject)v).map(j -> new FeInterfaceSettingsPatch(j)).orElse(null),context ,res -> {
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
          case "getS3InterfaceSettings": {
            JsonObject serviceRequestJson = json.getJsonObject("context");
            if(serviceRequestJson == null){
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(serviceRequestJson);
            context.getParams();
            try {
              service.getS3InterfaceSettings(context ,res -> {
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
          case "updateS3InterfaceSettings": {
            JsonObject serviceRequestJson = json.getJsonObject("context");
            if(serviceRequestJson == null){
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest context = new ServiceRequest(serviceRequestJson);
            JsonObject params = context.getParams();
            try {
              // Decodes the body exactly as the file-system update does, but into an
              // FeInterfaceConfigPatch, with the same null-when-absent behaviour.
              service.updateS3InterfaceSettings((FeInterfaceConfigPatch)searchOptionalInJson(params,"body").map(v -> (JsonObject)v).map(j -> new FeInterfaceConfigPatch(j)).orElse(null),context ,res -> {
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
            // An action with no matching case is a protocol error, so it goes to the outer catch
            // like a missing action.
            throw new IllegalStateException("Invalid action: " + action);
          }
        }
      }catch (Throwable t) {
        if (includeDebugInfo) {
            msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
        }
        else {
            msg.reply(new ServiceException(500, t.getMessage()));
        }
        throw t;
      }
    }

    /**
     * For "body" the whole body value is returned at once. Any other name is looked up in path,
     * then query, header, cookie and body, and the first section holding the key wins: an "id" in
     * both path and query yields the path value.
     */
    public static Object searchInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getValue("body");
      // Except for "body", each of the five sections must be present as an object in json; a
      // missing one makes the containsKey call fail instead of returning null.
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getValue(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getValue(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getValue(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getValue(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getValue(parameterName);
      }
      // Reached only when no section holds the key. A key that is present with a JSON null value
      // returns null earlier, so both cases look the same to callers.
      return null;
    }
    public static Optional<Object> searchOptionalInJson(JsonObject json,String parameterName){
      // Yields an empty Optional both for a missing parameter and for one explicitly set to JSON
      // null.
      return Optional.ofNullable(searchInJson(json,parameterName));
    }
    /**
     * Uses the same section order as searchInJson but reads with JsonObject.getInteger, so a value
     * of a non-numeric type fails instead of returning null.
     */
    public static Integer searchIntegerInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getInteger("body");
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getInteger(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getInteger(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getInteger(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getInteger(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getInteger(parameterName);
      }
      return null;
    }
    public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchIntegerInJson(json,parameterName));
    }
    /**
     * Same lookup order, but casts the raw stored value to Character, so any value of another type
     * throws ClassCastException instead of yielding null.
     */
    public static Character searchCharInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return ((Character)json.getValue("body"));
      if(json.getJsonObject("path").containsKey(parameterName)){
        return (Character)json.getJsonObject("path").getValue(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return (Character) json.getJsonObject("query").getValue(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return (Character) json.getJsonObject("header").getValue(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return (Character) json.getJsonObject("cookie").getValue(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return (Character) json.getJsonObject("body").getValue(parameterName);
      }
      return null;
    }
    public static Optional<Character> searchOptionalCharacterInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchCharInJson(json,parameterName));
    }
    /**
     * Same lookup order as searchInJson, reading with getLong; the first section holding the key
     * decides even if its value cannot be read as a long.
     */
    public static Long searchLongInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getLong("body");
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getLong(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getLong(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getLong(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getLong(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getLong(parameterName);
      }
      return null;
    }
    public static Optional<Long> searchOptionalLongInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchLongInJson(json,parameterName));
    }
    /**
     * Same lookup order as searchInJson, reading the value with getDouble.
     */
    public static Double searchDoubleInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getDouble("body");
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getDouble(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getDouble(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getDouble(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getDouble(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getDouble(parameterName);
      }
      return null;
    }
    public static Optional<Double> searchOptionalDoubleInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchDoubleInJson(json,parameterName));
    }
    /**
     * Same lookup order as searchInJson, returning the matching value through getString.
     */
    public static String searchStringInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getString("body");
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getString(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getString(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getString(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getString(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getString(parameterName);
      }
      return null;
    }
    public static Optional<String> searchOptionalStringInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchStringInJson(json,parameterName));
    }
    /**
     * Same lookup order, reading with getJsonArray; for "body" the whole body must itself be an
     * array.
     */
    public static JsonArray searchJsonArrayInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getJsonArray("body");
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getJsonArray(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getJsonArray(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getJsonArray(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getJsonArray(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getJsonArray(parameterName);
      }
      return null;
    }
    public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchJsonArrayInJson(json,parameterName));
    }
    /**
     * Same lookup order, reading with getJsonObject; for "body" this returns the whole body
     * object, which is how update actions get their patch payload.
     */
    public static JsonObject searchJsonObjectInJson(JsonObject json,String parameterName){
      if("body".equals(parameterName))
        return json.getJsonObject("body");
      if(json.getJsonObject("path").containsKey(parameterName)){
        return json.getJsonObject("path").getJsonObject(parameterName);
      }
      if(json.getJsonObject("query").containsKey(parameterName)){
        return  json.getJsonObject("query").getJsonObject(parameterName);
      }
      if(json.getJsonObject("header").containsKey(parameterName)){
        return json.getJsonObject("header").getJsonObject(parameterName);
      }
      if(json.getJsonObject("cookie").containsKey(parameterName)){
        return json.getJsonObject("cookie").getJsonObject(parameterName);
      }
      if(json.getJsonObject("body").containsKey(parameterName)){
        return json.getJsonObject("body").getJsonObject(parameterName);
      }
      return null;
    }
    /**
     * Wraps searchJsonObjectInJson so that an absent parameter and a JSON-null one both become an
     * empty Optional.
     */
    public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json,String parameterName){
      return Optional.ofNullable(searchJsonObjectInJson(json,parameterName));
    }
}
