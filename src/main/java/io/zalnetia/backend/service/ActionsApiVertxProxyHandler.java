/*
 * Serves ActionsApi calls that arrive as event-bus messages. The "action" header picks the
 * ActionsApi method to call. The body's "context" is rebuilt into a ServiceRequest, and the
 * arguments are read from its params. Replies carry the result's JSON or a ServiceException. A
 * handler that is not top level and has a timeout other than -1 runs a periodic timer, and that
 * timer closes the handler once no message has arrived for timeoutSeconds. The constructor and
 * handle refresh lastAccessed for that check. The static search helpers look up a parameter name
 * across the path, query, header, cookie and body sections of the params object.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.userActions.log.UserActionLogFilter;
import io.zalnetia.common.model.userActions.progress.ProgressKey;
import io.zalnetia.common.model.userActions.progress.ProgressTypeSet;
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

public class ActionsApiVertxProxyHandler extends ProxyHandler {

  /**
   * 5 * 60 = 300 seconds. The two-argument constructor uses this value, but it passes topLevel =
   * true, so on that path no idle timer is ever started.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  
  private final Vertx vertx;
  private final ActionsApi service;


  /**
   * Id of the periodic idle check, or -1 when no timer was started; close only cancels a real
   * timer.
   */
  private final long timerID;
  /**
   * A System.nanoTime() reading, so it can only be compared with other nanoTime values and not
   * with wall-clock time.
   */
  private long lastAccessed;
  /**
   * Idle limit in seconds; -1 disables the idle timer.
   */
  private final long timeoutSeconds;
  /**
   * When true, failure replies from the outer catch carry HelperUtils.generateDebugInfo output,
   * and the flag is also passed to HelperUtils.manageFailure.
   */
  private final boolean includeDebugInfo;

  public ActionsApiVertxProxyHandler(Vertx vertx, ActionsApi service){
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  /**
   * Delegates with topLevel = true, so no idle timer is created whatever timeout is given.
   */
  public ActionsApiVertxProxyHandler(Vertx vertx, ActionsApi service, long timeoutInSecond){this(vertx, service, true, timeoutInSecond);}

  /**
   * Debug info is off on this path.
   */
  public ActionsApiVertxProxyHandler(Vertx vertx, ActionsApi service, boolean topLevel, long timeoutInSecond){
    this(vertx, service, topLevel, timeoutInSecond, false);
  }
  public ActionsApiVertxProxyHandler(Vertx vertx, ActionsApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo) {
      this.vertx = vertx;
      this.service = service;
      this.includeDebugInfo = includeDebugInfo;
      this.timeoutSeconds = timeoutSeconds;
      // registerDefaultCodec throws IllegalStateException when a default codec for
      // ServiceException is already registered on this Vertx. Swallowing it lets several handlers
      // be built on the same instance.
      try {
        this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
            new ServiceExceptionMessageCodec());
      } catch (IllegalStateException ex) {
      }
      // The timer exists only for non-top-level handlers with a real timeout.
      if (timeoutSeconds != -1 && !topLevel) {
        // The check runs every half timeout, capped at 10 s. Example: 300 s gives 150000 ms, which
        // is capped to 10000. A 10 s timeout gives 5000 ms, so closing happens at most about 5 s
        // after the limit is passed.
        long period = timeoutSeconds * 1000 / 2;
        if (period > 10000) {
          period = 10000;
        }
        // The returned id is kept so close can cancel the periodic check.
        this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
      } else {
        this.timerID = -1;
      }
      // Starts the idle clock at construction, so an unused handler still times out.
      accessed();
  }

  /**
   * The timer id argument is not used. The timeout is converted to nanoseconds before comparing:
   * 300 s becomes 300000000000 ns of idle time.
   */
  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    // Cancels the timer first so checkTimedOut cannot call close again, then hands over to
    // ProxyHandler's own close.
    if (timerID != -1) {
      vertx.cancelTimer(timerID);
    }
    super.close();
  }

  private void accessed() {
    this.lastAccessed = System.nanoTime();
  }

  /**
   * Dispatches on the "action" header. Errors thrown outside the per-action inner try reach the
   * outer catch, which replies with a 500 ServiceException.
   */
  @Override
  public void handle(Message<JsonObject> msg) {
    try{
      JsonObject json = msg.body();
      String action = msg.headers().get("action");
      // A missing header goes to the outer catch and so becomes a 500 reply.
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Refreshed only after the header check, so a message without an action does not extend the
      // idle time.
      accessed();
      switch (action) {

        case "getLogEntries": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          // Each action needs the ServiceRequest context; without it the outer catch replies 500.
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // The inner try sends exceptions raised synchronously here, such as a ClassCastException
          // when "body" is not a JSON object, to HelperUtils.manageFailure and not to the 500
          // path. A missing body passes a null filter.
          try {

            //actual microservice business logic
            service.getLogEntries(

              searchOptionalInJson(params, "body").map(o -> (JsonObject) o)
                  .map(x -> new UserActionLogFilter(x)).orElse(null),
              serviceRequest,              res -> {
                // An async ServiceException is replied as-is. Any other failure is wrapped with
                // code -1 and only its message.
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // A null result replies null; otherwise the result's toJson() is sent.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        case "getLatestProgress": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // The raw "body" value becomes a ProgressKey; with no body the service receives null.
          try {

            //actual microservice business logic
            service.getLatestProgress(

              searchOptionalInJson(params, "body").map(o -> (JsonObject) o)
                  .map(x -> new ProgressKey(x)).orElse(null),
              serviceRequest,              res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // Same reply rule as the other actions: null stays null, otherwise the JSON form
                  // is sent.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        case "getFinishedProgress": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // progressId is taken from the first section that has it, in the order path, query,
          // header, cookie, body, and is cast to String. If it is absent everywhere, null is
          // passed.
          try {

            //actual microservice business logic
            service.getFinishedProgress(

              (String) searchInJson(params, "progressId"),
              serviceRequest,              res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // A successful result is serialized with toJson before the reply.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        case "getActiveProgresses": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // "type" is resolved the same way as progressId; a non-string value fails the cast
          // inside the inner try.
          try {

            //actual microservice business logic
            service.getActiveProgresses(

              (String) searchInJson(params, "type"),
              serviceRequest,              res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // Replies with the result's JSON, or null when there is no result.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        case "getFinishedProgresses": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // Uses the same "type" lookup as getActiveProgresses, with the String cast.
          try {

            //actual microservice business logic
            service.getFinishedProgresses(

              (String) searchInJson(params, "type"),
              serviceRequest,              res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // Replies with the result's JSON, or null when there is no result.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        case "getFinishedActionIds": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // The raw "body" value is wrapped in a ProgressTypeSet; an absent body becomes null.
          try {

            //actual microservice business logic
            service.getFinishedActionIds(

              searchOptionalInJson(params, "body").map(o -> (JsonObject) o)
                  .map(x -> new ProgressTypeSet(x)).orElse(null),
              serviceRequest,              res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // Replies with the result's JSON, or null when there is no result.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        case "getTotalActiveProgresses": {

          //check if the parameters are provided in an api-contract valid manner and create a nicer request scope object for later work
          JsonObject context = json.getJsonObject("context");
          if (context == null) {
            throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
          }
          ServiceRequest serviceRequest = new ServiceRequest(context);
          JsonObject params = serviceRequest.getParams();

          // "type" is read as a JsonArray and its list is passed through HelperUtils.convertList.
          // When it is absent, null goes into convertList.
          try {

            //actual microservice business logic
            service.getTotalActiveProgresses(

              HelperUtils.convertList(searchOptionalJsonArrayInJson(params, "type").map(JsonArray::getList)
                  .orElse(null)),
              serviceRequest,              res -> {
                if (res.failed()) {
                  if (res.cause() instanceof ServiceException) {
                    msg.reply(res.cause());
                  } else {
                    msg.reply(new ServiceException(-1, res.cause().getMessage()));
                  }
                } else {
                  // Replies with the result's JSON, or null when there is no result.
                  msg.reply(res.result() == null ? null : res.result().toJson());
                }
              });

          } catch (Exception ex) {
            HelperUtils.manageFailure(msg, ex, includeDebugInfo);
          }
          break;
        }
        default: {
          // Unknown actions go to the outer catch and are answered with a 500.
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    }catch(Throwable t){
      // The reply is sent before the rethrow, so the sender still gets a 500 ServiceException. The
      // debug payload is added only when includeDebugInfo is set.
      if(includeDebugInfo){
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      }else{
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      throw t;
    }
  }
  
  /**
   * The name "body" returns the whole body value. Any other name is taken from the first section
   * that contains the key, even if its value is null. Example: "type" in both query and body
   * returns the query value. Every section checked up to a match must be present, because
   * getJsonObject returns null for a missing one.
   */
  public static Object searchInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getValue("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getValue(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getValue(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getValue(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getValue(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getValue(name);
    }
    return null;
  }

  /**
   * Both an absent key and a stored null give Optional.empty().
   */
  public static Optional<Object> searchOptionalInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchInJson(context, name));
  }


  /**
   * Uses the same lookup order as searchInJson, read through getInteger, which converts any JSON
   * number to Integer.
   */
  public static Integer searchIntegerInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getInteger("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getInteger(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getInteger(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getInteger(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getInteger(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getInteger(name);
    }
    return null;
  }

  /**
   * Empty when the name is absent or its value is null.
   */
  public static Optional<Integer> searchOptionalIntegerInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchIntegerInJson(context, name));
  }


  /**
   * Casts the raw value, so a stored value that is not a Character raises ClassCastException.
   */
  public static Character searchCharInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return (Character) context.getValue("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return (Character) context.getJsonObject("path").getValue(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return (Character) context.getJsonObject("query").getValue(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return (Character) context.getJsonObject("header").getValue(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return (Character) context.getJsonObject("cookie").getValue(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return (Character) context.getJsonObject("body").getValue(name);
    }
    return null;
  }

  /**
   * Empty when the name is absent or its value is null.
   */
  public static Optional<Character> searchOptionalCharacterInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchCharInJson(context, name));
  }


  /**
   * Uses the same order, read through getLong, which converts numbers to Long.
   */
  public static Long searchLongInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getLong("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getLong(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getLong(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getLong(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getLong(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getLong(name);
    }
    return null;
  }

  public static Optional<Long> searchOptionalLongInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchLongInJson(context, name));
  }


  /**
   * Uses the same order, read through getDouble.
   */
  public static Double searchDoubleInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getDouble("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getDouble(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getDouble(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getDouble(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getDouble(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getDouble(name);
    }
    return null;
  }

  public static Optional<Double> searchOptionalDoubleInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchDoubleInJson(context, name));
  }


  /**
   * Uses the same order, read through getString.
   */
  public static String searchStringInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getString("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getString(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getString(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getString(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getString(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getString(name);
    }
    return null;
  }

  public static Optional<String> searchOptionalStringInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchStringInJson(context, name));
  }


  /**
   * Uses the same order, read through getJsonArray; getTotalActiveProgresses uses this path via
   * the Optional variant.
   */
  public static JsonArray searchJsonArrayInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getJsonArray("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getJsonArray(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getJsonArray(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getJsonArray(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getJsonArray(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getJsonArray(name);
    }
    return null;
  }

  public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchJsonArrayInJson(context, name));
  }


  /**
   * Uses the same order, read through getJsonObject.
   */
  public static JsonObject searchJsonObjectInJson(JsonObject context, String name) {
    if ("body".equals(name)) {
      return context.getJsonObject("body");
    }

    if (context.getJsonObject("path").containsKey(name)) {
        return context.getJsonObject("path").getJsonObject(name);
    } else if (context.getJsonObject("query").containsKey(name)) {
      return context.getJsonObject("query").getJsonObject(name);
    } else if (context.getJsonObject("header").containsKey(name)) {
      return context.getJsonObject("header").getJsonObject(name);
    } else if (context.getJsonObject("cookie").containsKey(name)) {
      return context.getJsonObject("cookie").getJsonObject(name);
    } else if (context.getJsonObject("body").containsKey(name)) {
      return context.getJsonObject("body").getJsonObject(name);
    }
    return null;
  }

  /**
   * Empty when the name is absent or its value is null.
   */
  public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject context, String name) {
    return Optional.ofNullable(searchJsonObjectInJson(context, name));
  }


}
