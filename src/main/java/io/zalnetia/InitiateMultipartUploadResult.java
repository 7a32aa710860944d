/*
 * Holds the reply to starting a multipart upload, carrying the bucket, the key and the upload id
 * under an InitiateMultipartUploadResult root in the S3 XML namespace. The constructor is marked
 * as the Jackson creator, and its parameters carry the same element names as the fields, so the
 * three values map the same way when read and when written.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "InitiateMultipartUploadResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class InitiateMultipartUploadResult extends ResponseBase {
    @JsonCreator
    public InitiateMultipartUploadResult(@JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                                         String bucket,
                                         @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                                         String key,
                                         @JacksonXmlProperty(localName = "UploadId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                                         String uploadId) {

      this.bucket = bucket;
      this.key = key;
      this.uploadId = uploadId;
  }

  @JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String bucket;

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  /**
   * Stored as given; the constructor does not check it for null or empty.
   */
  @JacksonXmlProperty(localName = "UploadId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String uploadId;
}
