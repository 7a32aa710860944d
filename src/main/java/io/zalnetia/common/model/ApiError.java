package io.zalnetia.common.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.vertx.serviceproxy.ServiceException;

/**
 * This class represents an error returned when a REST request fails on the
 * server side.
 */
@DataObject(generateConverter = true)
public class ApiError {

	private int statusCode;
	private ErrorCode errorCode;
	private String message;
	private String data;

	/**
	 * Main constructor.
	 *
	 * @param statusCode error code that the REST request returns to the caller in
	 *                   the response.
	 * @param errorCode  optional code used to uniquely identify the error.
	 * @param data       optional data attached to the error.
	 * @param message    optional message with further information about the error.
	 */
	@SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "Callers that pass args pass a constant format; a message without args is never used as a format")
	public ApiError(int statusCode, ErrorCode errorCode, String data, String message, Object... args) {
		// Formats only when args are given, so a message containing a literal '%' and no args is
		// kept as is. With args, ("Job %s missing", "a") gives "Job a missing". A format that does
		// not match its args throws from String.format.
		this.message = args.length == 0 ? message : String.format(message, args);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.data = data;
	}

	/**
	 * Keys absent from json leave defaults: statusCode 0 and the other fields null.
	 */
	public ApiError(JsonObject json) {
		ApiErrorConverter.fillFromJson(json, this);
	}

	public JsonObject toJson() {
		var json = new JsonObject();
		ApiErrorConverter.fillFromJson(this, json);
		return json;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * The ServiceException gets statusCode as its failure code and the message template as passed.
	 * The formatted message, error code and data travel in the attached JSON.
	 */
	public static ServiceException newException(int statusCode, ErrorCode errorCode, String message, Object... args) {
		var apiError = new ApiError(statusCode, errorCode, null, message, args);
		return new ServiceException(statusCode, message, apiError.toJson());
	}

	public static ServiceException newExceptionWithData(int statusCode, ErrorCode errorCode, String data, String message,
			Object... args) {
		var apiError = new ApiError(statusCode, errorCode, data, message, args);
		return new ServiceException(statusCode, message, apiError.toJson());
	}

	/**
	 * Passes no error code or data, so the attached JSON carries only message and statusCode.
	 */
	public static ServiceException newSimpleException(int statusCode, String message, Object... args) {
		return newExceptionWithData(statusCode, null, null, message, args);
	}

	/**
	 * These fixed messages have no args, so they are never run through String.format.
	 */
	public static ServiceException notLoggedIn() {
		return newSimpleException(401, "You are not logged in. Please, run the 'login' command");
	}

	public static ServiceException sessionLocked() {
		return newSimpleException(423, "Your session is locked. Please, run the 'unlock' command");
	}

	public static ServiceException migrationInProgress() {
		return newSimpleException(503, "Migration in progress. Please, wait for it to be completed");
	}

}
