/*
 * Describes one stored object for XML listings: key, modification time, ETag, size, storage class
 * and an optional restore status. Jackson constructs it through the annotated constructor and
 * serializes it from the public fields. The field element names match the constructor parameter
 * annotations one to one.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class ObjectInfo {
  /**
   * Binds each parameter by element name. Under default settings a missing Size becomes 0, and
   * missing text or restore elements become null.
   */
  @JsonCreator
  /* Needed for jackson */

  public ObjectInfo(@JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws" +
      ".com/doc/2006-03-01") String key,
                    @JacksonXmlProperty(localName = "LastModified",
                        namespace = "http://s3.amazonaws.com/doc/2006-03-01") String lastModified,
                    @JacksonXmlProperty(localName = "ETag", namespace =
                        "http://s3.amazonaws" + ".com/doc/2006-03-01") String eTag,
                    @JacksonXmlProperty(localName = "Size", namespace =
                        "http://s3.amazonaws" + ".com/doc/2006-03-01") long size,
                    @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3" +
                        ".amazonaws.com/doc/2006-03-01") String storageClass,
                    @JacksonXmlProperty(localName = "RestoreStatus", namespace = "http://s3" +
                        ".amazonaws.com/doc/2006-03-01") RestoreStatus restoreStatus) {
    this.key = key;
    this.lastModified = lastModified;
    this.eTag = eTag;
    this.size = size;
    this.storageClass = storageClass;
    this.restoreStatus = restoreStatus;
  }

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  /**
   * Held as text exactly as received or set; nothing here checks its format.
   */
  @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String lastModified;

  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;

  /**
   * Stored as a long, so sizes above 2,147,483,647 fit without overflow; an absent value reads as
   * 0.
   */
  @JacksonXmlProperty(localName = "Size", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public long size;

  @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String storageClass;

  /**
   * Omitted from output when null, so objects without restore data carry no RestoreStatus element.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "RestoreStatus", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public RestoreStatus restoreStatus;
}
