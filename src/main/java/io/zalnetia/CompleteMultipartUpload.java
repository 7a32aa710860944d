/*
 * Binds a CompleteMultipartUpload XML body into a list of CompletedPart entries.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "CompleteMultipartUpload",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class CompleteMultipartUpload extends ResponseBase {

  /**
   * Wrapping is off, so each Part element sits directly under the root with no container element
   * around it, and the list keeps document order.
   */
  @JacksonXmlProperty(localName = "Part", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<CompletedPart> parts;
}
