/*
 * Models the LegalHold XML root element in the S3 namespace, whose single Status child carries the
 * hold state as text.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "LegalHold", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class LegalHold extends ResponseBase {
	/**
	 * With a null status, written XML gets a LegalHold element with no Status child.
	 */
	@JacksonXmlProperty(localName = "Status", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public String status;

	@JsonCreator
	public LegalHold(@JacksonXmlProperty(localName = "Status", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String status) {
		this.status = status;
	}
}
