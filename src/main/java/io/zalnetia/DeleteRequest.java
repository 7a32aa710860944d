/*
 * Models a multi-object Delete body: a Quiet flag plus repeated Object entries.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "Delete",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class DeleteRequest extends ResponseBase {

  /**
   * This is a primitive boolean, so a body without Quiet reads as false.
   */
  @JacksonXmlProperty(localName = "Quiet", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean quiet;

  /**
   * There is no wrapper element, so each Object element directly under Delete becomes one
   * DeleteError in the list.
   */
  @JacksonXmlProperty(localName = "Object", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<DeleteError> objects;
}
