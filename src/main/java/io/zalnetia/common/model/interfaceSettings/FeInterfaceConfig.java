/*
 * Describes an interface configuration: an on/off flag, a scope, SSL settings and a list of
 * domains. JSON conversion goes through FeInterfaceConfigConverter, and describe gives a readable
 * text-table summary. The constructor and setters store the references as passed, without copying
 * or checking them.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.volume.Volume;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class FeInterfaceConfig {

  private boolean enabled;

  private InterfaceSettings scope;

  private FeSslSettings ssl;

  private List<String> domains;

  public FeInterfaceConfig(
      boolean enabled, InterfaceSettings scope, FeSslSettings ssl, List<String> domains) {
    this.enabled = enabled;
    this.scope = scope;
    this.ssl = ssl;
    this.domains = domains;
  }

  public FeInterfaceConfig(JsonObject json) {
    FeInterfaceConfigConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeInterfaceConfigConverter.toJson(this, json);
    return json;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public InterfaceSettings getScope() {
    return scope;
  }

  public void setScope(InterfaceSettings scope) {
    this.scope = scope;
  }

  public FeSslSettings getSsl() {
    return ssl;
  }

  public void setSsl(FeSslSettings ssl) {
    this.ssl = ssl;
  }

  public List<String> getDomains() {
    return domains;
  }

  public void setDomains(List<String> domains) {
    this.domains = domains;
  }

  /**
   * Builds a two-column table with the enabled row, the SSL rows, the scope rows and a Domains
   * row. ssl, scope and domains must all be set, because each one is dereferenced. Domains are
   * joined with single spaces, so ["x", "y"] shows as "x y".
   */
  public String describe(List<Volume> volumes) {
    TextTable table = new TextTable(2);
    table.addCell("Interface enabled").addBooleanCell(enabled);
    ssl.describeTo(table);
    table.endRow();
    scope.describe(table, volumes);
    table.endRow();
    var domainsString = String.join(" ", domains);
    table.addCell("Domains").addCell(domainsString);
    return table.toString();
  }
}
