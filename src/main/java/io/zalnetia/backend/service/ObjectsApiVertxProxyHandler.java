package io.zalnetia.backend.service;

import io.zalnetia.common.model.object.ObjectIdContainer;
import io.zalnetia.common.model.object.ObjectIdHolder;
import io.zalnetia.common.model.object.ObjectIdReference;
import io.zalnetia.common.model.object.ObjectIdValue;
import io.zalnetia.common.model.object.ObjectReference;
import io.zalnetia.common.model.object.ObjectLink;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectHandle;
import io.zalnetia.common.model.object.ObjectRef;
import io.zalnetia.common.model.object.ObjectSearchParams;
import io.zalnetia.common.model.object.ObjectTarget;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.object.VersionRef;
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
 * Event-bus side of ObjectsApi, written in the form of the other service proxy handlers here. Every
 * operation takes its request object from the JSON body.
 */
public class ObjectsApiVertxProxyHandler extends ProxyHandler {

  /**
   * Value is in seconds, so 5 * 60 = 300 seconds of idle time before the handler closes itself.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60; // 5 minutes 
  private final Vertx vertx;
  private final ObjectsApi service;
  private final long timerID;
  private long lastAccessed;
  private final long timeoutSeconds;
  private final boolean includeDebugInfo;

  public ObjectsApiVertxProxyHandler(Vertx vertx, ObjectsApi service){
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  public ObjectsApiVertxProxyHandler(Vertx vertx, ObjectsApi service, long timeoutInSecond){
    this(vertx, service, true, timeoutInSecond);
  }

  public ObjectsApiVertxProxyHandler(Vertx vertx, ObjectsApi service, boolean topLevel, long timeoutInSecond){
    this(vertx, service, topLevel, timeoutInSecond, false);
  }

  public ObjectsApiVertxProxyHandler(Vertx vertx, ObjectsApi service, boolean topLevel, long timeoutSeconds, boolean includeDebugInfo){
    this.vertx = vertx;
    this.service = service;
    this.includeDebugInfo = includeDebugInfo;
    this.timeoutSeconds = timeoutSeconds;
    try {
      // Vert.x allows only one default codec per class on an event bus and throws
      // IllegalStateException on a second registration. Swallowing it lets several handlers share
      // one Vertx instance.
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
          new ServiceExceptionMessageCodec());
    } catch (IllegalStateException ex) {
    }
    // A timeout of -1 disables idle expiry. Top-level handlers never get a timer either.
    if (timeoutSeconds != -1 && !topLevel) {
      // The check runs at half the timeout, capped at 10 s. For example, 300 s gives 150000 ms,
      // which is capped to 10000. A 10 s timeout gives a 5000 ms period.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, this::checkTimedOut);
    } else {
      // -1 tells close() there is no timer to cancel.
      timerID = -1;
    }
    // Starts the idle clock at construction, so a handler that never gets a message still expires.
    accessed();
  }

  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    // lastAccessed is in nanoseconds, so the timeout is scaled to match. For example, 300 s
    // becomes 300000000000 ns.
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
      // The "action" header selects the operation. The body carries only the serialized
      // ServiceRequest under "context".
      String action = msg.headers().get("action");
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Only messages with an action header reset the idle clock.
      accessed();
      switch (action) {
        case "listObjects": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.listObjects(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectListQuery(v)).orElse(null), _context, res -> {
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
        case "getObjectInfo": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.getObjectInfo(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectIdValue(v)).orElse(null), _context, res -> {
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
        case "setFileDefaultVersion": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.setFileDefaultVersion(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new VersionRef(v)).orElse(null), _context, res -> {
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
        case "rehydrateObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.rehydrateObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectRef(v)).orElse(null), _context, res -> {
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
        case "downloadObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.downloadObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectIdReference(v)).orElse(null), _context, res -> {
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
        case "downloadAbortObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.downloadAbortObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectIdContainer(v)).orElse(null), _context, res -> {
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
        case "setObjectImmutability": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.setObjectImmutability(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectPermissionEntry(v)).orElse(null), _context, res -> {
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
        case "removeObjectImmutability": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.removeObjectImmutability(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectReference(v)).orElse(null), _context, res -> {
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
        case "deleteObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectTarget(v)).orElse(null), _context, res -> {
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
        case "deleteAbortObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteAbortObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectHandle(v)).orElse(null), _context, res -> {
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
        case "listTrashObjects": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.listTrashObjects(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectListQuery(v)).orElse(null), _context, res -> {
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
        case "getTrashObjectInfo": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.getTrashObjectInfo(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectIdValue(v)).orElse(null), _context, res -> {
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
        case "restoreTrashObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.restoreTrashObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new SearchFilter(v)).orElse(null), _context, res -> {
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
        case "deleteTrashObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteTrashObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectSearchParams(v)).orElse(null), _context, res -> {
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
        case "deleteTrashAbortObject": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteTrashAbortObject(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectIdHolder(v)).orElse(null), _context, res -> {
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
        case "deleteLiveVersions": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteLiveVersions(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectVersions(v)).orElse(null), _context, res -> {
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
        case "deleteTrashedVersions": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteTrashedVersions(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectVersions(v)).orElse(null), _context, res -> {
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
        case "deleteAllTrashedVersions": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteAllTrashedVersions(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectLink(v)).orElse(null), _context, res -> {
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
        case "deleteAllTrashedVersionsAbort": {
            JsonObject _jsonizedContext = json.getJsonObject("context");
            if (_jsonizedContext == null) {
              throw new IllegalStateException("Received action " + action + " without ServiceRequest \"context\"");
            }
            ServiceRequest _context = new ServiceRequest(_jsonizedContext);
            JsonObject requestContext = _context.getParams();
            try {
              service.deleteAllTrashedVersionsAbort(searchOptionalInJson(requestContext, "body").map(v -> (JsonObject) v).map(v -> new ObjectLink(v)).orElse(null), _context, res -> {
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
            // Unknown actions get a 500 reply from the catch below.
            throw new IllegalStateException("Invalid action: " + action);
        }
      }
    } catch (Throwable t) {
      // Replies with 500 so the sender is not left waiting. The Throwable is then rethrown so the
      // event bus also sees the failure.
      if (includeDebugInfo) {
        msg.reply(new ServiceException(500, t.getMessage(), HelperUtils.generateDebugInfo(t)));
      } else {
        msg.reply(new ServiceException(500, t.getMessage()));
      }
      throw t;
    }
  }

  /*
   * Looks up a request parameter in the path, query, header, cookie and body sections, in that order.
   */
  public static Object searchInJson(JsonObject json, String fieldName) {
    // "body" returns the whole body value instead of searching inside the sections.
    if ("body".equals(fieldName)) {
        return json.getValue("body");
    }
    // The params object must hold path, query, header, cookie and body objects. If one is missing,
    // getJsonObject returns null and the lookup throws NullPointerException. The first section
    // with the key wins, so a path value shadows a query value of the same name.
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getValue(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getValue(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getValue(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getValue(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getValue(fieldName);
    }
    // Also reached only when no section holds the key. A key present with a null value stops the
    // search and returns null.
    return null;
  }
  

  public static Optional<Object> searchOptionalInJson(JsonObject json, String fieldName) {
    // Empty both when the key is absent and when it maps to an explicit null.
    return Optional.ofNullable(searchInJson(json, fieldName));
  }
  

  /**
   * getInteger narrows any JSON number to int, so a fraction is truncated: 2.9 becomes 2. A
   * non-numeric value throws ClassCastException.
   */
  public static Integer searchIntegerInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return json.getInteger("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getInteger(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getInteger(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getInteger(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getInteger(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getInteger(fieldName);
    }
    return null;
  }
  

  public static Optional<Integer> searchOptionalIntegerInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchIntegerInJson(json, fieldName));
  }
  

  /**
   * Values decoded from JSON text are strings, not Character, so this cast throws
   * ClassCastException for them.
   */
  public static Character searchCharInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return (Character)json.getValue("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return (Character)json.getJsonObject("path").getValue(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return (Character)json.getJsonObject("query").getValue(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return (Character)json.getJsonObject("header").getValue(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return (Character)json.getJsonObject("cookie").getValue(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return (Character)json.getJsonObject("body").getValue(fieldName);
    }
    return null;
  }
  

  public static Optional<Character> searchOptionalCharacterInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchCharInJson(json, fieldName));
  }
  

  /**
   * Same lookup order, with any JSON number converted to long and fractions truncated.
   */
  public static Long searchLongInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return json.getLong("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getLong(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getLong(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getLong(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getLong(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getLong(fieldName);
    }
    return null;
  }
  

  public static Optional<Long> searchOptionalLongInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchLongInJson(json, fieldName));
  }
  

  /**
   * Same lookup order, with any JSON number widened to double.
   */
  public static Double searchDoubleInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return json.getDouble("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getDouble(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getDouble(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getDouble(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getDouble(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getDouble(fieldName);
    }
    return null;
  }
  

  public static Optional<Double> searchOptionalDoubleInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchDoubleInJson(json, fieldName));
  }
  

  public static String searchStringInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return json.getString("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getString(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getString(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getString(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getString(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getString(fieldName);
    }
    return null;
  }
  

  public static Optional<String> searchOptionalStringInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchStringInJson(json, fieldName));
  }
  

  public static JsonArray searchJsonArrayInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return json.getJsonArray("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getJsonArray(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getJsonArray(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getJsonArray(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getJsonArray(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getJsonArray(fieldName);
    }
    return null;
  }
  

  public static Optional<JsonArray> searchOptionalJsonArrayInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchJsonArrayInJson(json, fieldName));
  }
  

  public static JsonObject searchJsonObjectInJson(JsonObject json, String fieldName) {
    if ("body".equals(fieldName)) {
        return json.getJsonObject("body");
    }
    if (json.getJsonObject("path").containsKey(fieldName)) {
        return json.getJsonObject("path").getJsonObject(fieldName);
    }
    if (json.getJsonObject("query").containsKey(fieldName)) {
        return json.getJsonObject("query").getJsonObject(fieldName);
    }
    if (json.getJsonObject("header").containsKey(fieldName)) {
        return json.getJsonObject("header").getJsonObject(fieldName);
    }
    if (json.getJsonObject("cookie").containsKey(fieldName)) {
        return json.getJsonObject("cookie").getJsonObject(fieldName);
    }
    if (json.getJsonObject("body").containsKey(fieldName)) {
        return json.getJsonObject("body").getJsonObject(fieldName);
    }
    return null;
  }
  

  public static Optional<JsonObject> searchOptionalJsonObjectInJson(JsonObject json, String fieldName) {
    return Optional.ofNullable(searchJsonObjectInJson(json, fieldName));
  }
  
}
