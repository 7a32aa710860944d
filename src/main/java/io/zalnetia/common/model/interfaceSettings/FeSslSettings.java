/*
 * Holds whether SSL is on, together with a private key and a certificate as strings. JSON
 * conversion goes through a package-private converter, and describeTo adds a text-table
 * description.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, publicConverter = false)
public class FeSslSettings {
  private boolean enabled;

  private String privateKey;

  private String certificate;

  public FeSslSettings(boolean enabled, String privateKey, String certificate) {
    this.enabled = enabled;
    this.privateKey = privateKey;
    this.certificate = certificate;
  }

  /**
   * Keys missing from json leave enabled false and both strings null.
   */
  public FeSslSettings(JsonObject json) {
    FeSslSettingsConverter.populate(json, this);
  }

  public JsonObject toJson() {
    var json = new JsonObject();
    FeSslSettingsConverter.toJson(this, json);
    return json;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getCertificate() {
    return certificate;
  }

  public void setCertificate(String certificate) {
    this.certificate = certificate;
  }

  /**
   * The key and certificate rows are added only when SSL is enabled, so a disabled setting
   * contributes just the "SSL enabled" row. FeInterfaceConfig.describe calls this and then ends
   * the row.
   */
  public void describeTo(TextTable table) {
    table.addCell("SSL enabled").addBooleanCell(enabled);
    if (enabled) {
      table.addCell("Private key").addCell(privateKey);
      table.addCell("Certificate").addCell(certificate);
    }
  }
}
