/*
 * Describes one in-progress multipart upload as XML: its key and upload id, who started it and who
 * owns it, its storage class, and when it began. Jackson reads it through the annotated
 * constructor and writes it back from the matching public fields. Both sets of element names must
 * therefore stay in step for a round trip to work.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class MultipartUploadInfo {
  /**
   * Each parameter binds by its element name, not by position, so the elements may arrive in any
   * order. Under default settings an absent element gives null.
   */
  @JsonCreator
  public MultipartUploadInfo(@JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws" +
      ".com/doc/2006-03-01") String key,
                             @JacksonXmlProperty(localName = "UploadId",
                                 namespace = "http://s3.amazonaws.com/doc/2006-03-01") String uploadId,
                             @JacksonXmlProperty(localName = "Initiator", namespace =
                                 "http://s3.amazonaws" + ".com/doc/2006-03-01") Owner initiator,
                             @JacksonXmlProperty(localName = "Owner", namespace =
                                 "http://s3.amazonaws" + ".com/doc/2006-03-01") Owner owner,
                             @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3" +
                                 ".amazonaws.com/doc/2006-03-01") String storageClass,
                             @JacksonXmlProperty(localName = "Initiated", namespace = "http://s3" +
                                 ".amazonaws.com/doc/2006-03-01") String initiated) {
    this.key = key;
    this.uploadId = uploadId;
    this.initiator = initiator;
    this.owner = owner;
    this.storageClass = storageClass;
    this.initiated = initiated;
  }

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  @JacksonXmlProperty(localName = "UploadId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String uploadId;


  /**
   * Initiator and Owner share the Owner type but are separate elements and may hold different
   * identities.
   */
  @JacksonXmlProperty(localName = "Initiator", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner initiator;

  @JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner owner;

  @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String storageClass;

  /**
   * Kept as raw text; no date parsing or formatting happens here.
   */
  @JacksonXmlProperty(localName = "Initiated", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String initiated;
}
