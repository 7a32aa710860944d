/*
 * Wraps a single boolean flag telling whether a user is external, and converts it to and from JSON
 * through ExternalUserStateConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ExternalUserState {
    private boolean externalUser;

    public ExternalUserState(boolean externalUser) {
        this.externalUser = externalUser;
    }

    /**
     * If json has no Boolean "externalUser" entry, the flag keeps the primitive default of false.
     */
    public ExternalUserState(JsonObject json) {
        ExternalUserStateConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        ExternalUserStateConverter.writeJson(this, jsonObject);
        return jsonObject;
    }

    public boolean isExternalUser() {
        return externalUser;
    }

    public void setExternalUser(boolean externalUser) {
        this.externalUser = externalUser;
    }
}
