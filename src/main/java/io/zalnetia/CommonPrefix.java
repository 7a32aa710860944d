/*
 * Holds one Prefix value, read from or written to XML in the S3 namespace.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class CommonPrefix {

  /**
   * Jackson builds instances through this constructor, passing the Prefix element as its argument.
   */
  @JsonCreator
  public CommonPrefix(@JacksonXmlProperty(localName = "Prefix", namespace =
      "http://s3.amazonaws.com/doc/2006-03-01") String prefix) {
    this.prefix = prefix;
  }

  @JacksonXmlProperty(localName = "Prefix", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String prefix;
}
