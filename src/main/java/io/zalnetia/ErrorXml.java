package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Body of an S3 error response: the error code, its message, the resource asked for and the
 * request id.
 */
@JacksonXmlRootElement(localName = "Error")
public class ErrorXml extends ResponseBase {
  @JacksonXmlProperty(localName = "Code")
  public String code;

  @JacksonXmlProperty(localName = "Message")
  public String message;

  @JacksonXmlProperty(localName = "Resource")
  public String resource;

  @JacksonXmlProperty(localName = "RequestId")
  public String requestId;

  public ErrorXml(String code, String message, String resource, String requestId) {
    this.code = code;
    this.message = message;
    this.resource = resource;
    this.requestId = requestId;
  }
}
