package io.zalnetia.common.model.privateNode;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.FeOnPremNodeProtocol;

/**
 * A private node on an SMB share. PrivateNodeConverter maps it to and from JSON.
 */
@DataObject(generateConverter = true)
public class SmbPrivateNode extends FePrivateNode {

  private String hostname;
  private String domain;
  private String shareName;
  private String username;

  public SmbPrivateNode(String id, String name, FePrivateNodeState state, String errorLog,
      String hostname, String domain, String shareName, String username) {
    super(id, name, state, errorLog, FeOnPremNodeProtocol.SMB);
    this.hostname = hostname;
    this.domain = domain;
    this.shareName = shareName;
    this.username = username;
  }

  public SmbPrivateNode(JsonObject json) {
    setProtocol(FeOnPremNodeProtocol.SMB);
    PrivateNodeConverter.fillFromEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    PrivateNodeConverter.writeToJson(this, json);
    return json;
  }

  @Override
  protected void addDetails(TextTable table) {
    table.addCell("Hostname").addCell(text(hostname));
    table.addCell("Domain").addCell(text(domain));
    table.addCell("Share name").addCell(text(shareName));
    table.addCell("Username").addCell(text(username));
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getShareName() {
    return shareName;
  }

  public void setShareName(String shareName) {
    this.shareName = shareName;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
