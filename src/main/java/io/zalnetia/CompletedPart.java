/*
 * Pairs a part number with its ETag to form one Part entry of a multipart completion body.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "CompletedPart",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class CompletedPart extends ResponseBase {
  /**
   * Takes the part number first and the ETag second; the parameter annotations name the XML
   * element each one binds to.
   */
  public CompletedPart(@JacksonXmlProperty(localName = "PartNumber", namespace =
      "http://s3.amazonaws.com/doc/2006-03-01") int partNumber,
                       @JacksonXmlProperty(localName = "ETag", namespace = "http://s3" +
                           ".amazonaws.com/doc/2006-03-01") String eTag) {
    this.partNumber = partNumber;
    this.eTag = eTag;
  }


  /**
   * This is a primitive int, so it defaults to 0 and is always written.
   */
  @JacksonXmlProperty(localName = "PartNumber", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int partNumber;

  /**
   * Left out of the output when null, so a part can be written with only its number.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;

}
