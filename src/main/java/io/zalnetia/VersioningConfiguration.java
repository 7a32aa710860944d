/*
 * Carries a bucket versioning status as a VersioningConfiguration XML element with one Status
 * child.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "VersioningConfiguration",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class VersioningConfiguration extends ResponseBase {
  /**
   * Jackson reads Status by name; an absent element leaves status null.
   */
  @JsonCreator
  public VersioningConfiguration(@JacksonXmlProperty(localName = "Status", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String status) {
    this.status = status;

  }

  /**
   * Skipped when null, so a configuration with no status writes an empty VersioningConfiguration
   * element.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Status", namespace = "http://s3.amazonaws" + ".com/doc/2006-03-01")
  public String status;

}
