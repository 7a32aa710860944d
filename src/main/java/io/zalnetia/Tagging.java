/*
 * Models a Tagging body whose tags sit inside a TagSet container.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "Tagging", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class Tagging extends ResponseBase {

  /**
   * The wrapper produces the nesting Tagging, then TagSet, then one Tag element for each list
   * entry, in list order.
   */
  @JacksonXmlElementWrapper(localName = "TagSet", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlProperty(localName = "Tag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public List<Tag> tags;
}
