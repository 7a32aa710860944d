/*
 * Reports whether an object restore is running and when the restored copy expires, as a nested XML
 * element.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class RestoreStatus {
  /**
   * Jackson binds both arguments by element name; a missing IsRestoreInProgress reads as false.
   */
  @JsonCreator
  public RestoreStatus(@JacksonXmlProperty(localName = "IsRestoreInProgress", namespace = "http://s3.amazonaws.com/doc/2006-03-01") boolean isRestoreInProgress,
                       @JacksonXmlProperty(localName = "RestoreExpiryDate",
                           namespace = "http://s3.amazonaws.com/doc/2006-03-01") String restoreExpiryDate) {
    this.isRestoreInProgress = isRestoreInProgress;
    this.restoreExpiryDate = restoreExpiryDate;
  }

  /**
   * This is a primitive boolean, so it is always written.
   */
  @JacksonXmlProperty(localName = "IsRestoreInProgress", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean isRestoreInProgress;

  /**
   * Dropped when null, so a status with no expiry writes only IsRestoreInProgress.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "RestoreExpiryDate", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String restoreExpiryDate;
}
