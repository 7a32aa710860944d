/*
 * Carries a partial update for an interface configuration, where each null field means that part
 * is not being changed. Deserialising first runs the converter for domains, isEnabled and ssl. The
 * constructor then picks the concrete scope class itself from the scope object's type.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class FeInterfaceConfigPatch {

  /**
   * Boolean rather than boolean, so an absent value can be told apart from false.
   */
  private Boolean enabled;

  private InterfaceSettingsBase scope;

  private SslSettings ssl;

  private List<String> domains;

  public FeInterfaceConfigPatch(
      Boolean enabled, InterfaceSettingsBase scope, SslSettings ssl, List<String> domains) {
    this.enabled = enabled;
    this.scope = scope;
    this.ssl = ssl;
    this.domains = domains;
  }

  public FeInterfaceConfigPatch(JsonObject json) {
    FeInterfaceConfigPatchConverter.populate(json, this);
    // The scope type decides the class. "bucket" in any letter case gives BucketSettings and
    // "endpoint" gives EndpointSettings. A missing or unknown type leaves scope null.
    var scopeJson = json.getJsonObject("scope");
    if (scopeJson != null) {
      var type = FeS3ScopeType.fromValue(scopeJson.getString("type"));
      if (type != null) {
        this.scope =
            (type == FeS3ScopeType.BUCKET)
                ? new BucketSettings(scopeJson)
                : new EndpointSettings(scopeJson);
      }
    }
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeInterfaceConfigPatchConverter.toJson(this, json);
    return json;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public InterfaceSettingsBase getScope() {
    return scope;
  }

  public void setScope(InterfaceSettingsBase scope) {
    this.scope = scope;
  }

  public SslSettings getSsl() {
    return ssl;
  }

  public void setSsl(SslSettings ssl) {
    this.ssl = ssl;
  }

  public List<String> getDomains() {
    return domains;
  }

  public void setDomains(List<String> domains) {
    this.domains = domains;
  }
}
