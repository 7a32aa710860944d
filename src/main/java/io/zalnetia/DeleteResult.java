/*
 * Holds the reply to a multi-object delete, with one list for removed keys and one for failures,
 * both set together by the creator.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "DeleteResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class DeleteResult extends ResponseBase {

  @JsonCreator
  public DeleteResult(
          List<DeleteError> deleted,
          List<DeleteError> errors) {
    this.deleted = deleted;
    this.errors = errors;
  }

  /**
   * With no wrapper, each entry is written as a separate Deleted element directly under the root,
   * and a null list is omitted; both lists use the DeleteError type.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Deleted", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<DeleteError> deleted;

  /**
   * Failures follow the same pattern, as repeated Error elements.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Error", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<DeleteError> errors;
}
