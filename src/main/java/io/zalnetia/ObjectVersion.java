/*
 * Holds one entry of an object version listing: the key, version ID, last-modified text, owner and
 * whether it is the latest version, each tied to an S3-namespace XML element; the constructor sets
 * all five fields.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class ObjectVersion {
	/**
	 * A primitive boolean, so it is never null and is always written as true or false.
	 */
	@JacksonXmlProperty(localName = "IsLatest", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public boolean isLatest;
	@JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public String key;
	@JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public String lastModified;
	/**
	 * Nested element mapped onto the Owner type.
	 */
	@JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public Owner owner;
	@JacksonXmlProperty(localName = "VersionId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public String versionId;

	public ObjectVersion(
			@JacksonXmlProperty(localName = "IsLatest", namespace = "http://s3.amazonaws.com/doc/2006-03-01") boolean isLatest,
			@JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String key,
			@JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String lastModified,
			@JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01") Owner owner,
			@JacksonXmlProperty(localName = "VersionId", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String versionId) {
		this.isLatest = isLatest;
		this.key = key;
		this.lastModified = lastModified;
		this.owner = owner;
		this.versionId = versionId;
	}
}
