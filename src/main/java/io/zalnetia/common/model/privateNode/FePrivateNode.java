package io.zalnetia.common.model.privateNode;

import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.FeOnPremNodeProtocol;

/**
 * A private (on-prem) storage node as the API shows it. The protocol tells the S3 and SMB kinds
 * apart.
 */
public abstract class FePrivateNode {

  private String id;
  private String name;
  private FePrivateNodeState state;
  private String errorLog;
  private FeOnPremNodeProtocol protocol;

  protected FePrivateNode(String id, String name, FePrivateNodeState state, String errorLog, FeOnPremNodeProtocol protocol) {
    this.id = id;
    this.name = name;
    this.state = state;
    this.errorLog = errorLog;
    this.protocol = protocol;
  }

  protected FePrivateNode() {
  }

  public abstract JsonObject toJson();

  /**
   * Adds the rows of the kind's own settings to the two-column table.
   */
  protected abstract void addDetails(TextTable table);

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FePrivateNodeState getState() {
    return state;
  }

  public void setState(FePrivateNodeState state) {
    this.state = state;
  }

  public String getErrorLog() {
    return errorLog;
  }

  public void setErrorLog(String errorLog) {
    this.errorLog = errorLog;
  }

  public FeOnPremNodeProtocol getProtocol() {
    return protocol;
  }

  public void setProtocol(FeOnPremNodeProtocol protocol) {
    this.protocol = protocol;
  }

  /**
   * Adds one row of three cells: name, protocol and state.
   */
  public void appendTo(TextTable table) {
    table.addCell(text(name)).addCell(text(protocol)).addCell(text(state));
  }

  static String text(Object value) {
    return value == null ? "-" : value.toString();
  }

  @Override
  public String toString() {
    TextTable table = new TextTable(2);
    table.addCell("Name").addCell(text(name));
    table.addCell("Protocol").addCell(text(protocol));
    table.addCell("State").addCell(text(state));
    addDetails(table);
    if (errorLog != null) {
      table.addCell("Error log").addCell(errorLog);
    }
    return table.toString();
  }
}
