/*
 * Holds a tag list written under a Tagging root in the S3 XML namespace; the creator takes that
 * list as its only value.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "Tagging", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class Tagging2 extends ResponseBase {
  @JsonCreator
  public Tagging2(
          List<Tag> tags) {
    this.tags = tags;
  }

  /**
   * Unlike the unwrapped lists elsewhere, the tags sit inside a single TagSet element, with one
   * Tag element per entry.
   */
  @JacksonXmlElementWrapper(localName = "TagSet", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlProperty(localName = "Tag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public List<Tag> tags;
}
