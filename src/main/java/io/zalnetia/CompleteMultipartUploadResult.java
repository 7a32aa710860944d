/*
 * Holds the reply to completing a multipart upload, written as a CompleteMultipartUploadResult
 * element in the S3 XML namespace with Location, Bucket, Key and ETag children. The constructor
 * fills all four public fields. The constructor parameters and the fields carry the same element
 * names, so Jackson maps the elements the same way when reading and when writing.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "CompleteMultipartUploadResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class CompleteMultipartUploadResult extends ResponseBase {
  public CompleteMultipartUploadResult(
          @JacksonXmlProperty(localName = "Location", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
          String location,
          @JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
          String bucket,
          @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
          String key,
          @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
          String eTag) {
    this.location = location;
    this.bucket = bucket;
    this.key = key;
    this.eTag = eTag;
  }

  /**
   * None of the four fields has a NON_NULL rule, so a null value is not dropped from the output by
   * an inclusion rule.
   */
  @JacksonXmlProperty(localName = "Location", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String location;

  @JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String bucket;

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;
}
