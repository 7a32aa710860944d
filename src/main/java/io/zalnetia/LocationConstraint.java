package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * Body of a GetBucketLocation reply: the region as element text, empty for the default region.
 */
@JacksonXmlRootElement(localName = "LocationConstraint", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class LocationConstraint {
  @JacksonXmlText
  public String region;

  public LocationConstraint(String region) {
    this.region = region;
  }
}
