/*
 * Describes one uploaded part of a multipart upload: part number, modification time, ETag and
 * size. It has a full constructor for building values and a no-argument constructor that leaves
 * every field at its default.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class UploadedPart extends ResponseBase {

  /**
   * Sets all four fields as given, with no range checks, so a part number of 0 or a negative size
   * is stored unchanged.
   */
  @JsonCreator
  public UploadedPart(@JacksonXmlProperty(localName = "PartNumber",
                                          namespace =
                                              "http://s3.amazonaws.com/doc/2006-03-01") int partNumber,
                      @JacksonXmlProperty(localName = "LastModified",
                                          namespace =
                                              "http://s3.amazonaws.com/doc/2006-03-01") String lastModified,
                      @JacksonXmlProperty(localName = "ETag", namespace =
                          "http://s3.amazonaws.com/doc/2006-03-01") String eTag,
                      @JacksonXmlProperty(localName = "Size", namespace =
                          "http://s3.amazonaws.com/doc/2006-03-01") long size) {
    this.partNumber = partNumber;
    this.lastModified = lastModified;
    this.eTag = eTag;
    this.size = size;
  }

  /**
   * Leaves the fields at 0 and null, so LastModified is omitted when written. ETag, which has no
   * inclusion rule, is still written.
   */
  @JsonCreator
  /* Needed for jackson */
  public UploadedPart() {
  }

  @JacksonXmlProperty(localName = "PartNumber", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int partNumber;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String lastModified;

  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;

  /**
   * Size is a primitive long, so it is always written, as 0 when unset.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Size", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public long size;
}
