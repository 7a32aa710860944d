/*
 * Maps the CreateBucketConfiguration XML body, with its single LocationConstraint element, onto a
 * public field for Jackson XML binding.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "CreateBucketConfiguration",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class BucketLocationConfig extends ResponseBase {
  /**
   * Stays null when the element is absent from the parsed body.
   */
  @JacksonXmlProperty(localName = "LocationConstraint",
                      namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String locationConstraint;
}
