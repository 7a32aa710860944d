/*
 * Holds the reply to copying one part of a multipart upload, with the same two children as an
 * object copy reply, LastModified and ETag, under a CopyPartResult root in the S3 XML namespace.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "CopyPartResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class CopyPartResult extends ResponseBase {
  public CopyPartResult(@JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                        String lastModified,
                        @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                        String eTag) {
    this.lastModified = lastModified;
    this.eTag = eTag;
  }

  @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String lastModified;

  /**
   * Neither field has an inclusion rule, so both are written even when null.
   */
  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;
}
