/*
 * Builds an InvokeApiArgs for each /auth endpoint without sending it; AuthApi passes these
 * descriptions to invokeApi. Each one sets the path, HTTP method, query parameters, body, accept
 * and content types, and a GenericType that tells the client how to read the response. A method
 * with a required argument throws IllegalArgumentException on null before it builds anything.
 * getAuthParams, login, otpVerify and refreshToken set authenticateRequest to false, so
 * AuthenticatingClient sends them without calling the Authenticator. The other methods leave that
 * flag at the builder's default.
 */
package io.zalnetia.client;

import io.zalnetia.NetworkException;
import io.zalnetia.client.model.AuthRequest;
import io.zalnetia.client.model.AuthResponse;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.OTPOperationCodeResponse;
import io.zalnetia.client.model.OTPOperationGenerateCodeRequest;
import io.zalnetia.client.model.OTPOperationVerifyRequest;
import io.zalnetia.client.model.OTPVerifyRequest;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.RefreshTokenRequest;
import io.zalnetia.client.utils.Parameter;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no state and only static methods; each call builds new arrays and lists, so no two results
 * share any.
 */
class AuthRequests {

  /**
   * A GET to /auth/token with the email as a query parameter; login uses the same path with POST,
   * so only the method tells the two apart. A null email is rejected, but an empty string still
   * passes.
   */
  public static InvokeApiArgs<PreAuthResponse> getAuthParams(String email) throws NetworkException {
    if (email == null) {
      throw new IllegalArgumentException(
          "Missing the required parameter 'email' when calling getAuthParams");
    }

    String path = "/auth/token";

    List<Parameter> queryParams = new ArrayList<Parameter>();
    // The encoder returns a list, which addAll appends, so any number of pairs it yields is kept.
    queryParams.addAll(ParameterEncoder.parameterToPairs(null, "email", email, false));

    String[] accepts = new String[] {"application/json"};
    // The anonymous GenericType subclass keeps PreAuthResponse available at runtime for reading
    // the response; with authentication off, the Authenticator is skipped for this request.
    InvokeApiArgs<PreAuthResponse> requestArgs =
        InvokeApiArgs.<PreAuthResponse>builder(new GenericType<PreAuthResponse>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.GET)
        .setQueryParams(queryParams)
        .setBody(null)
        .setFormParams(null)
        .setAccept(accepts)
        .setContentType(null)
        .setAuthenticateRequest(false).build();

    return requestArgs;
  }

  /**
   * The flag is a primitive, so it needs no null check; it is always sent as text, so false
   * becomes nodeMigrationInProgress=false.
   */
  public static InvokeApiArgs<CipheredSessionInfo> getMe(boolean nodeMigrationInProgress) {

    String path = "/auth/me";

    String[] accepts = new String[] {"application/json"};

    GenericType<CipheredSessionInfo> localVarReturnType = new GenericType<CipheredSessionInfo>(){};

    List<Parameter> queryParams = new ArrayList<Parameter>();
    // Built directly as a Parameter instead of through ParameterEncoder, since Boolean.toString
    // already gives the final text.
    queryParams.add(new Parameter("nodeMigrationInProgress", Boolean.toString(nodeMigrationInProgress)));

    return InvokeApiArgs.<CipheredSessionInfo>builder(localVarReturnType)
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.GET)
        .setQueryParams(queryParams)
        .setBody(null)
        .setFormParams(null)
        .setAccept(accepts)
        .setContentType(null)
        .build();
  }

  /**
   * Sends the AuthRequest as a JSON POST body to /auth/token and expects an AuthResponse; it skips
   * the Authenticator.
   */
  public static InvokeApiArgs<AuthResponse> login(AuthRequest request) {
    if (request == null) {
      throw new IllegalArgumentException(
          "Missing the required parameter 'body' when calling login");
    }

    String path = "/auth/token";

    String[] accepts = new String[] {"application/json"};

    String[] contentTypes = new String[] {"application/json"};

    return InvokeApiArgs.<AuthResponse>builder(new GenericType<AuthResponse>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.POST)
        .setQueryParams(null)
        .setBody(request)
        .setFormParams(null)
        .setAccept(accepts)
        .setContentType(contentTypes)
        .setAuthenticateRequest(false).build();
  }

  /**
   * Returns an AuthResponse like login, and also skips the Authenticator.
   */
  public static InvokeApiArgs<AuthResponse> otpVerify(OTPVerifyRequest body) {
    if (body == null) {
      throw new IllegalArgumentException(
          "Missing the required parameter 'body' when calling otpVerify");
    }
    String path = "/auth/2fa/verify";

    String[] accepts = new String[] {"application/json"};

    String[] contentTypes = new String[] {"application/json"};

    InvokeApiArgs<AuthResponse> requestArgs =
        InvokeApiArgs.<AuthResponse>builder(new GenericType<AuthResponse>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.POST)
        .setQueryParams(null)
        .setBody(body)
        .setFormParams(null)
        .setAccept(accepts)
        .setContentType(contentTypes)
        .setAuthenticateRequest(false).build();

    return requestArgs;
  }

  /**
   * Passes empty accept and content-type arrays, while logout passes null for both; a change to
   * one should take this difference into account.
   */
  public static InvokeApiArgs<Void> ping() {
    String path = "/auth/ping";

    String[] accepts = new String[0];

    String[] contentTypes = new String[0];

    return InvokeApiArgs.<Void>builder(new GenericType<Void>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.GET)
        .setQueryParams(null)
        .setBody(null)
        .setFormParams(null)
        .setAccept(accepts)
        .setContentType(contentTypes)
        .build();
  }

  /**
   * A JSON POST to /auth/refresh that returns an AuthResponse; authentication is off, like login.
   */
  public static InvokeApiArgs<AuthResponse> refreshToken(RefreshTokenRequest body) {
    // verify the required parameter 'body' is set
    if (body == null) {
      throw new IllegalArgumentException(
          "Missing the required parameter 'body' when calling refreshToken");
    }
    String path = "/auth/refresh";

    String[] accepts = new String[] {"application/json"};

    String[] contentTypes = new String[] {"application/json"};

    InvokeApiArgs<AuthResponse> requestArgs =
        InvokeApiArgs.<AuthResponse>builder(new GenericType<AuthResponse>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.POST)
        .setQueryParams(null)
        .setBody(body)
        .setFormParams(null)
        .setAccept(accepts)
        .setContentType(contentTypes)
        .setAuthenticateRequest(false).build();

    return requestArgs;
  }

  /**
   * Has no body, no accept and no content type, and a Void response; the authentication flag stays
   * at the builder's default.
   */
  public static InvokeApiArgs<Void> logout() {

    String path = "/auth/logout";

    return InvokeApiArgs.<Void>builder(new GenericType<Void>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.POST)
        .setQueryParams(null)
        .setBody(null)
        .setFormParams(null)
        .setAccept(null)
        .setContentType(null)
        .build();
  }

  /**
   * Sends a JSON body but declares no accept type and reads nothing back (Void); the
   * authentication flag is left at the default.
   */
  public static InvokeApiArgs<Void> otpOperationVerify(OTPOperationVerifyRequest request) {
    if (request == null) {
        throw new IllegalArgumentException("Missing the required parameter 'body' when calling otpOperationVerify");
    }

    String path = "/auth/2fa/operation-verify";

    String[] contentTypes = new String[] {"application/json"};

    return InvokeApiArgs.<Void>builder(new GenericType<Void>(){})
        .setPath(path)
        .setMethod(InvokeApiArgs.HTTPMethod.POST)
        .setQueryParams(null)
        .setBody(request)
        .setFormParams(null)
        .setAccept(null)
        .setContentType(contentTypes)
        .build();
  }

  /**
   * Unlike otpOperationVerify, it declares a JSON accept type, because it reads an
   * OTPOperationCodeResponse back.
   */
  public static InvokeApiArgs<OTPOperationCodeResponse> otpOperationGenerateCode(OTPOperationGenerateCodeRequest request) {
     if (request == null) {
        throw new IllegalArgumentException("Missing the required parameter 'body' when calling otpOperationGenerateCode");
     }

     String path = "/auth/2fa/operation-generate";

     String[] accepts = new String[] {"application/json"};
     String[] contentTypes = new String[] {"application/json"};

     return InvokeApiArgs.<OTPOperationCodeResponse>builder(new GenericType<OTPOperationCodeResponse>(){})
          .setPath(path)
          .setMethod(InvokeApiArgs.HTTPMethod.POST)
          .setQueryParams(null)
          .setBody(request)
          .setFormParams(null)
          .setAccept(accepts)
          .setContentType(contentTypes)
          .build();
  }
}
