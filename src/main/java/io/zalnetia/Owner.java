/*
 * Identifies an owner by ID and display name, and is used for both nested Owner and Initiator
 * elements.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class Owner {
  /**
   * Takes the ID first and the display name second; the order of the assignments inside has no
   * effect.
   */
  @JsonCreator
  public Owner(@JacksonXmlProperty(localName = "ID", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String id,
               @JacksonXmlProperty(localName = "DisplayName", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String displayName) {
    this.displayName = displayName;
    this.id = id;
  }

  @JacksonXmlProperty(localName = "ID", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String id;

  @JacksonXmlProperty(localName = "DisplayName", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String displayName;

}
