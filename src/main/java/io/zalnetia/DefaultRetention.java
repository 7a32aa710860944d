/*
 * Carries a default retention mode and a length in days as a DefaultRetention XML element.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "DefaultRetention",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class DefaultRetention extends ResponseBase {
  /**
   * Stores both values as given, with no checks, so a days count of zero or less is kept
   * unchanged.
   */
  @JsonCreator
  public DefaultRetention(
      String mode, long days) {
    this.mode = mode;
    this.days = days;

  }

  /**
   * Written even when 0, since a primitive long cannot be null.
   */
  @JacksonXmlProperty(localName = "Days", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public long days;

  @JacksonXmlProperty(localName = "Mode", namespace = "http://s3.amazonaws" + ".com/doc/2006-03-01")
  public String mode;

}
