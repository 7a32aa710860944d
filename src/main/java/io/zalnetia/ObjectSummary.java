/*
 * Describes one object entry in a listing response: key, modification time, ETag, size, storage
 * class, owner and an optional restore status. Jackson reads it through the annotated constructor
 * and writes it from the public fields. Each parameter and field pair uses the same element name
 * in the S3 namespace, so renaming one without the other breaks round trips.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class ObjectSummary {
  /**
   * Parameters bind by element name, so XML element order does not matter. Under default settings
   * absent object elements read as null and an absent Size reads as 0.
   */
  @JsonCreator
  public ObjectSummary(@JacksonXmlProperty(localName = "Key", namespace =
      "http://s3.amazonaws" +
      ".com/doc/2006-03-01") String key,
                       @JacksonXmlProperty(localName = "LastModified",
                           namespace = "http://s3.amazonaws.com/doc/2006-03-01") String lastModified,
                       @JacksonXmlProperty(localName = "ETag", namespace =
                           "http://s3.amazonaws" + ".com/doc/2006-03-01") String eTag,
                       @JacksonXmlProperty(localName = "Size", namespace =
                           "http://s3.amazonaws" + ".com/doc/2006-03-01") long size,
                       @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3" +
                           ".amazonaws.com/doc/2006-03-01") String storageClass,
                       @JacksonXmlProperty(localName = "Owner", namespace =
                           "http://s3.amazonaws.com/doc/2006-03-01") Owner owner,
                       @JacksonXmlProperty(localName = "RestoreStatus", namespace = "http://s3" +
                           ".amazonaws.com/doc/2006-03-01") RestoreStatus restoreStatus) {
    this.key = key;
    this.lastModified = lastModified;
    this.eTag = eTag;
    this.size = size;
    this.storageClass = storageClass;
    this.owner = owner;
    this.restoreStatus = restoreStatus;
  }

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String lastModified;

  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;

  /**
   * Stored as a long, so byte counts above 2,147,483,647 fit without overflow.
   */
  @JacksonXmlProperty(localName = "Size", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public long size;

  @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String storageClass;

  /**
   * A nested Owner element with its own ID and DisplayName children.
   */
  @JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner owner;

  /**
   * Skipped when null, so entries without restore data write no RestoreStatus element.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "RestoreStatus", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public RestoreStatus restoreStatus;
}
