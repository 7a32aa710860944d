/*
 * Holds one key and value pair, written as Key and Value elements inside a Tag element of a tag
 * set.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class Tag extends ResponseBase {
  /**
   * Jackson calls this with both elements bound by name; either argument may be null if its
   * element is absent.
   */
  @JsonCreator
  public Tag(@JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String key,
             @JacksonXmlProperty(localName = "Value", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String value) {
    this.key = key;
    this.value = value;
  }

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  @JacksonXmlProperty(localName = "Value", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String value;

}
