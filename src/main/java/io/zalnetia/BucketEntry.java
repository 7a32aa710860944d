/*
 * Carries one bucket's name and creation date, mapped to the Name and CreationDate elements of the
 * S3 document namespace for XML reading and writing.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class BucketEntry extends ResponseBase {
	@JacksonXmlProperty(localName = "CreationDate", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public String creationDate;
	@JacksonXmlProperty(localName = "Name", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
	public String name;

	/**
	 * Jackson builds instances through this constructor, matching each element to its parameter by
	 * local name and namespace.
	 */
	@JsonCreator
	public BucketEntry(
			@JacksonXmlProperty(localName = "CreationDate", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String creationDate,
			@JacksonXmlProperty(localName = "Name", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String name) {
		this.creationDate = creationDate;
		this.name = name;
	}
}
