/*
 * Holds object lock settings: an ObjectLockEnabled string and an optional Rule, both set by the
 * creator and written under an ObjectLockConfiguration root in the S3 XML namespace.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "ObjectLockConfiguration", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ObjectLockConfiguration extends ResponseBase {
  @JsonCreator
  public ObjectLockConfiguration(
          String objectLockEnabled,
          ObjectLockRule rule) {
    this.objectLockEnabled = objectLockEnabled;
    this.rule = rule;
  }

  @JacksonXmlProperty(localName = "ObjectLockEnabled", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String objectLockEnabled;

  /**
   * The Rule element is left out when rule is null, so such a configuration writes only
   * ObjectLockEnabled.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Rule", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public ObjectLockRule rule;
}
