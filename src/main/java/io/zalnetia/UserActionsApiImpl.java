/*
 * Serves user action logs and progress records from the session's disk status through a Vert.x web
 * API service. Each handler runs checkAccess first, then queries disk status, converts each result
 * with toJson into a JsonArray or a single object, and completes the handler with a succeeded
 * future. Errors are thrown as ApiError exceptions and are never passed to the handler as failed
 * futures.
 */
package io.zalnetia;

import io.zalnetia.backend.service.ActionsApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.userActions.log.UserActionLog;
import io.zalnetia.common.model.userActions.log.UserActionLogFilter;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.ProgressCount;
import io.zalnetia.common.model.userActions.progress.ProgressKey;
import io.zalnetia.common.model.userActions.progress.ProgressTypeSet;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UserActionsApiImpl implements ActionsApi {

	private final ZalnetiaSession session;

	public UserActionsApiImpl(final ZalnetiaSession session) {
		this.session = session;
	}

	@Override
	public void getLogEntries(final UserActionLogFilter filter, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		// Logs keep the order findUserActionLogs returns them in, each converted with toJson.
		checkAccess();
		final List<UserActionLog> logs = session.getDiskStatus().findUserActionLogs(filter);
		final JsonArray array = new JsonArray();
		logs.forEach(l -> array.add(l.toJson()));
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
	}

	@Override
	public void getLatestProgress(final ProgressKey progressKey, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		checkAccess();
		// Looks up by both type and id; a missing record becomes a 404 naming the id.
		final UserActionProgress progress = session.getDiskStatus().getProgressByTypeAndName(progressKey.getType(), progressKey.getId());
		if(progress == null) {
			throw ApiError.newSimpleException(HttpURLConnection.HTTP_NOT_FOUND, "Action with id '%s' not found",
					progressKey.getId());
		}
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(progress.toJson())));
	}

	@Override
	public void getFinishedProgress(final String actionId, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		checkAccess();
		// Looks up by name alone; a null result becomes a 404.
		final UserActionProgress progress = session.getDiskStatus().getProgressByName(actionId);
		if(progress == null) {
			throw ApiError.newSimpleException(HttpURLConnection.HTTP_NOT_FOUND, "Action with id '%s' not found",
					actionId);
		}
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(progress.toJson())));
	}

	@Override
	public void getActiveProgresses(final String typeValue, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		checkAccess();
		// fromValue returns null for an unknown string here, and that becomes a 400 before any
		// query runs.
		final FeUserActionProgressType type = FeUserActionProgressType.fromValue(typeValue);
		if(type == null) {
			throw ApiError.newSimpleException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad value '%s'", typeValue);
		}
		final List<UserActionProgress> logs = session.getDiskStatus().listProgressByType(type);
		final JsonArray array = new JsonArray();
		logs.forEach(p -> array.add(p.toJson()));
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
	}

	@Override
	public void getFinishedProgresses(final String typeValue, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		checkAccess();
		final FeUserActionProgressType type = FeUserActionProgressType.fromValue(typeValue);
		if(type == null) {
			throw ApiError.newSimpleException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad value '%s'", typeValue);
		}
		// Same validation as getActiveProgresses, but the query is listProgressByTypeAll.
		final List<UserActionProgress> logs = session.getDiskStatus().listProgressByTypeAll(type);
		final JsonArray array = new JsonArray();
		logs.forEach(p -> array.add(p.toJson()));
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
	}

	@Override
	public void getFinishedActionIds(final ProgressTypeSet types, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		checkAccess();
		// Returns plain name strings rather than JSON objects.
		final List<String> logs = session.getDiskStatus().listProgressTypeNames(types.getTypes());
		final JsonArray array = new JsonArray();
		logs.forEach(array::add);
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
	}

	@Override
	public void getTotalActiveProgresses(final List<String> typeValues, final ServiceRequest req, final Handler<AsyncResult<ServiceResponse>> handler) {
		checkAccess();
		// Unlike the single-type endpoints, values are not checked here; duplicates collapse in
		// the set.
		final Set<FeUserActionProgressType> types = typeValues.stream().map(FeUserActionProgressType::fromValue).collect(Collectors.toSet());
		final Map<FeUserActionProgressType, Long> logs = session.getDiskStatus().countProgressByType(types);
		final JsonArray array = new JsonArray();
		// One ProgressCount per map entry, in the map's iteration order.
		logs.forEach((k, v) -> array.add(new ProgressCount(k, v).toJson()));
		handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
	}

	private void checkAccess() {
		// Checks run in order. Diagnostics mode and a logged-out session both throw
		// migrationInProgress, and the lock is checked only after them, so a locked, logged-out
		// session reports the earlier error.
		if(session.isDiagnosticsEnabled()) {
			throw ApiError.migrationInProgress();
		}
		if(!session.isLoggedIn()) {
			throw ApiError.migrationInProgress();
		}
		if(session.isLocked()) {
			throw ApiError.sessionLocked();
		}
	}

}
