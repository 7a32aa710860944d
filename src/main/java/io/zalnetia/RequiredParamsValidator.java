/*
 * Checks that a JSON body has each named key with a non-null value, failing with 400 on the first
 * one that does not.
 */
package io.zalnetia;

import io.zalnetia.common.model.ApiError;
import io.vertx.core.json.JsonObject;

public class RequiredParamsValidator {
    public static void requireParameters(JsonObject body, String... names) {
        for (String name : names) {
            if (!body.containsKey(name))
                throw ApiError.newSimpleException(400, "Missing parameter '%s'", name);
            // A key that is present but holds JSON null gets its own message, distinct from a
            // missing key.
            if (body.getMap().get(name) == null)
                throw ApiError.newSimpleException(400, "Parameter '%s' is null", name);
        }
    }
}
