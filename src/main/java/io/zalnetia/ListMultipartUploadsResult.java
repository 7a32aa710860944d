/*
 * Holds one page of a listing of in-progress multipart uploads, written under a
 * ListMultipartUploadsResult root in the S3 XML namespace. The single constructor copies its
 * eleven arguments straight into public fields, with no checks and no URL encoding. Of the four
 * marker fields, only nextKeyMarker and nextUploadIdMarker are dropped from the output when null.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "ListMultipartUploadsResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ListMultipartUploadsResult extends ResponseBase {

  @JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String bucket;

  @JacksonXmlProperty(localName = "KeyMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String keyMarker;

  @JacksonXmlProperty(localName = "UploadIdMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String uploadIdMarker;

  /**
   * Left out of the XML when null, unlike keyMarker and uploadIdMarker above, which are written
   * even when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "NextKeyMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String nextKeyMarker ;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "NextUploadIdMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String nextUploadIdMarker;

  /**
   * Delimiter and Prefix have no inclusion rule, so they are written even when null. Unlike in the
   * object listings, this class never URL-encodes them.
   */
  @JacksonXmlProperty(localName = "Delimiter", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String delimiter;

  @JacksonXmlProperty(localName = "Prefix", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String prefix;

  /**
   * As a primitive int it cannot be null, so the element is always written, with 0 if the caller
   * passes 0.
   */
  @JacksonXmlProperty(localName = "MaxUploads", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int maxUploads;

  @JacksonXmlProperty(localName = "IsTruncated", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean isTruncated;

  /**
   * Unwrapped, so each MultipartUploadInfo becomes a separate Upload element directly under the
   * root; a null list omits them all.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Upload", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<MultipartUploadInfo> uploads;

  /**
   * Each CommonPrefix is likewise written as its own CommonPrefixes element, with no outer
   * wrapper.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "CommonPrefixes", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<CommonPrefix> commonPrefixes;

  public ListMultipartUploadsResult(
          String bucket,

          String keyMarker,

          String uploadIdMarker,

          String nextKeyMarker,

          String nextUploadIdMarker,

          String delimiter,

          String prefix,

          int maxUploads,

          boolean isTruncated,

          List<MultipartUploadInfo> uploads,

          List<CommonPrefix> commonPrefixes) {
    this.bucket = bucket;
    this.keyMarker = keyMarker;
    this.uploadIdMarker = uploadIdMarker;
    this.nextKeyMarker = nextKeyMarker;
    this.nextUploadIdMarker = nextUploadIdMarker;
    this.delimiter = delimiter;
    this.prefix = prefix;
    this.maxUploads = maxUploads;
    this.isTruncated = isTruncated;
    this.uploads = uploads;
    this.commonPrefixes = commonPrefixes;
  }
}
