/*
 * Describes one API call: path, HTTP method, query and header parameters, body or form data,
 * accept and content type, whether to authenticate, and the type to decode the reply into. Request
 * builders fill an InvokeApiArgsBuilder and call build, which runs the private constructor. The
 * constructor replaces missing lists, maps and media types with defaults and then validates, so
 * every instance has a path, a method and at most one of body or form data. Authenticators later
 * write into the header map.
 */
package io.zalnetia.client;

import io.zalnetia.client.utils.Parameter;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class InvokeApiArgs<T> {
    public enum HTTPMethod {
        DELETE,
        GET,
        POST,
        PUT,
        PATCH,
        HEAD
    }

    private final String path;
    private final HTTPMethod method;
    private final List<Parameter> queryParams;
    /**
     * Never null after construction, and a writable HashMap when defaulted, because
     * EmailAuthenticator.authenticate puts the Authorization header into it.
     */
    private final Map<String, String> headerParams;
    private final Object body;
    private final Map<String, Object> formParams;
    private final String accept;
    private final String contentType;
    /**
     * True unless a builder explicitly set it to false.
     */
    private final boolean authenticateRequest;
    /**
     * Carries the generic response type. Builders pass an anonymous GenericType subclass so the
     * type argument survives erasure.
     */
    private final GenericType<T> returnType;

    public static <T> InvokeApiArgsBuilder<T> builder(GenericType<T> returnType) {
        return new InvokeApiArgsBuilder<>(returnType);
    }

    private InvokeApiArgs(String path, HTTPMethod method, List<Parameter> queryParams, Map<String, String> headerParams, Object body, Map<String, Object> formParams, String accept, String contentType, Boolean authenticateRequest, GenericType<T> returnType) {
        this.path = path;
        this.method = method;
        this.queryParams = queryParams == null ? new ArrayList<>() : queryParams;
        this.headerParams = headerParams == null ? new HashMap<>() : headerParams;
        this.body = body;
        this.formParams = formParams;
        // A null accept, which is also the result when setAccept was never called, is replaced by
        // ParameterEncoder's choice for no given types.
        this.accept = accept == null ? ParameterEncoder.selectHeaderAccept(((String[]) null)) : accept;
        // Content type falls back the same way, through an empty array.
        this.contentType = contentType == null ? toContentType(((String[]) null)) : contentType;
        // The builder uses a Boolean so that "not set" (null) differs from false, and null means
        // authenticate.
        this.authenticateRequest = authenticateRequest == null || authenticateRequest;
        this.returnType = returnType;
        // Runs last, after the defaults, so the checks see the final values.
        validate();
    }

    private void validate() {
        // A null or empty path fails and the method must be set. A body together with form params
        // is rejected: body=request with formParams={} throws, while body=request with
        // formParams=null passes.
        if (!StringUtils.isNotEmpty(this.path)) {
            throw new IllegalArgumentException("Invalid request path");
        } else if (this.method == null) {
            throw new IllegalArgumentException("Invalid request HTTPMethod");
        } else if (this.body != null && this.formParams != null) {
            throw new IllegalArgumentException("Either use request FormParams or request Body with appropriate contentType.");
        }
    }

    /**
     * Both branches go through selectHeaderContentType, with null first turned into an empty
     * array.
     */
    private static String toContentType(String[] contentTypes) {
        String result;
        if (contentTypes == null) {
            result = ParameterEncoder.selectHeaderContentType(new String[0]);
        } else {
            result = ParameterEncoder.selectHeaderContentType(contentTypes);
        }
        return result;
    }

    /**
     * Mutable collector, and nothing is checked until build.
     */
    public static class InvokeApiArgsBuilder<T> {
        private String path;
        private HTTPMethod method;
        private List<Parameter> queryParams;
        private Map<String, String> headerParams;
        private Object body;
        private Map<String, Object> formParams;
        private String accept;
        private String contentType;
        private Boolean authenticateRequest;
        private final GenericType<T> returnType;

        InvokeApiArgsBuilder(GenericType<T> returnType) {
            this.returnType = returnType;
        }

        public InvokeApiArgsBuilder<T> setPath(String path) {
            this.path = path;
            return this;
        }

        public InvokeApiArgsBuilder<T> setMethod(HTTPMethod method) {
            this.method = method;
            return this;
        }

        public InvokeApiArgsBuilder<T> setQueryParams(List<Parameter> queryParams) {
            this.queryParams = queryParams;
            return this;
        }

        public InvokeApiArgsBuilder<T> setHeaderParams(Map<String, String> headerParams) {
            this.headerParams = headerParams;
            return this;
        }

        public InvokeApiArgsBuilder<T> setBody(Object body) {
            this.body = body;
            return this;
        }

        public InvokeApiArgsBuilder<T> setFormParams(Map<String, Object> formParams) {
            this.formParams = formParams;
            return this;
        }

        /**
         * Turns the candidate list into one header value at once, so the builder stores a String
         * rather than the array.
         */
        public InvokeApiArgsBuilder<T> setAccept(String[] accepts) {
            accept = ParameterEncoder.selectHeaderAccept(accepts);
            return this;
        }

        public InvokeApiArgsBuilder<T> setContentType(String[] contentTypes) {
            contentType = toContentType(contentTypes);
            return this;

        }

        public InvokeApiArgsBuilder<T> setAuthenticateRequest(boolean authenticateRequest) {
            this.authenticateRequest = authenticateRequest;
            return this;
        }

        /**
         * Can throw IllegalArgumentException from validate.
         */
        public InvokeApiArgs<T> build() {
            return new InvokeApiArgs<>(path, method, queryParams, headerParams, body, formParams, accept, contentType, authenticateRequest, returnType);
        }

        public String toString() {
            return "InvokeApiArgs.InvokeApiArgsBuilder(path=" + this.path + ", method=" + this.method + ", queryParams=" + this.queryParams + ", headerParams=" + this.headerParams + ", body=" + this.body + ", formParams=" + this.formParams + ", accept=" + this.accept + ", contentType=" + this.contentType + ", authenticateRequest=" + this.authenticateRequest + ", returnType=" + this.returnType + ")";
        }
    }
}
