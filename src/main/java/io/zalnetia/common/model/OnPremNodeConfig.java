/*
 * Mutable settings for one on-premises node: display name, path, URL, and the enabled, secure and
 * read-only flags, plus an access key and a secret key. It is built either directly from all eight
 * values or from a JsonObject, and its JSON form is produced through the readEntries and writeJson
 * methods of UpdateInfoConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class OnPremNodeConfig {
    private String name;
    private String path;
    private String url;
    /**
     * The three flags are primitives, so they default to false when not set, for example by the
     * JSON constructor.
     */
    private boolean enabled;
    private boolean secure;
    private boolean readOnly;
    /**
     * Both keys are kept as plain strings and returned unchanged by their getters.
     */
    private String accessKey;
    private String secretKey;

    /**
     * No value is checked, so any of the strings may be null.
     */
    public OnPremNodeConfig(String name, String path, String url, boolean enabled, boolean secure, boolean readOnly,
            String accessKey, String secretKey) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.enabled = enabled;
        this.secure = secure;
        this.readOnly = readOnly;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Any field the converter does not assign keeps its default: null for strings, false for
     * flags.
     */
    public OnPremNodeConfig(JsonObject json) {
        UpdateInfoConverter.readEntries(json, this);
    }

    /**
     * Builds a new JsonObject on each call, so changing the result does not affect this object.
     * The result holds whatever writeJson puts in.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        UpdateInfoConverter.writeJson(this, json);
        return json;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

}
