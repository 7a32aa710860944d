/*
 * Holds an object's retention mode and retain-until date as a Retention XML element.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "Retention", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ObjectLockRetention extends ResponseBase {
  /**
   * Jackson uses this constructor when reading a Retention body, matching elements by name.
   */
  @JsonCreator
  public ObjectLockRetention(@JacksonXmlProperty(localName = "Mode",
                                                 namespace =
                                                     "http://s3.amazonaws.com/doc/2006-03-01") String mode,
                             @JacksonXmlProperty(localName = "RetainUntilDate", namespace =
                                 "http://s3.amazonaws.com/doc/2006-03-01") String retainUntilDate) {
    this.mode = mode;
    this.retainUntilDate = retainUntilDate;
  }

  /**
   * Leaves both fields null. Writing such an instance gives an empty Retention element, because
   * both fields are skipped when null.
   */
  public ObjectLockRetention() {
  }

  /**
   * Each field is dropped on its own when null, so a mode with no date writes only Mode.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Mode", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String mode;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "RetainUntilDate", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String retainUntilDate;
}
