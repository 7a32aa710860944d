/*
 * Describes one version of an object in a version listing: its ETag, whether it is the latest
 * version, key, modification time, storage class, owner, size, version id and optional restore
 * status. Values are set only through the nine-argument constructor. They are then written out
 * from the public fields, each mapped to the same element name its constructor parameter carries.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class ObjectVersionEntry {
  /**
   * Argument order differs from field order: size and versionId come right after owner here, while
   * restoreStatus is declared before them among the fields. Callers must follow this parameter
   * order, since several parameters share a type and a swap would compile unnoticed.
   */
  public ObjectVersionEntry(@JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws" + ".com/doc/2006-03-01") String eTag,
                        @JacksonXmlProperty(localName = "IsLatest", namespace = "http://s3.amazonaws.com/doc/2006-03-01") boolean isLatest,
                        @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String key,
                        @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String lastModified,
                        @JacksonXmlProperty(localName = "StorageClass",
                            namespace = "http://s3.amazonaws.com/doc/2006-03-01") String storageClass,
                        @JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01") Owner owner,
                        @JacksonXmlProperty(localName = "Size", namespace = "http://s3.amazonaws.com/doc/2006-03-01") long size,
                        @JacksonXmlProperty(localName = "VersionId", namespace = "http://s3.amazonaws" + ".com/doc/2006-03-01") String versionId,
                        @JacksonXmlProperty(localName = "RestoreStatus",
                            namespace = "http://s3.amazonaws.com/doc/2006-03-01") RestoreStatus restoreStatus) {
    this.eTag = eTag;
    this.isLatest = isLatest;
    this.key = key;
    this.lastModified = lastModified;
    this.storageClass = storageClass;
    this.owner = owner;
    this.size = size;
    this.versionId = versionId;
    this.restoreStatus = restoreStatus;
  }


  @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String eTag;

  /**
   * This is a primitive boolean, so it is always written, as false unless set.
   */
  @JacksonXmlProperty(localName = "IsLatest", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean isLatest;

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006" +
      "-03-01")
  public String lastModified;

  @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3.amazonaws.com/doc/2006" +
      "-03-01")
  public String storageClass;

  @JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner owner;

  /**
   * Omitted when null, so versions without restore data write no RestoreStatus element.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "RestoreStatus", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public RestoreStatus restoreStatus;

  @JacksonXmlProperty(localName = "Size", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public long size;

  /**
   * Written even when null, unlike RestoreStatus, because no inclusion rule is set on it.
   */
  @JacksonXmlProperty(localName = "VersionId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String versionId;

}
