/*
 * Wraps a single DefaultRetention value, so it nests as a DefaultRetention element inside the
 * rule; the creator takes just that one value.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "ObjectLockRule", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ObjectLockRule extends ResponseBase {
  @JsonCreator
  public ObjectLockRule(
          DefaultRetention defaultRetention) {
    this.defaultRetention = defaultRetention;
  }

  /**
   * No NON_NULL rule, so a null retention is still written.
   */
  @JacksonXmlProperty(localName = "DefaultRetention", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public DefaultRetention defaultRetention;

}
