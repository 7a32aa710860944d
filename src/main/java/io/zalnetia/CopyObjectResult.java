/*
 * Holds the reply to an object copy: a CopyObjectResult root in the S3 XML namespace with
 * LastModified and ETag children, both set once by the constructor.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "CopyObjectResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class CopyObjectResult extends ResponseBase {
    public CopyObjectResult(@JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                            String lastModified,
                            @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
                            String eTag) {
        this.lastModified = lastModified;
        this.eTag = eTag;
    }

    /**
     * LastModified is kept as a plain string, so whatever format the caller passes is written
     * unchanged.
     */
    @JacksonXmlProperty(localName = "LastModified", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public String lastModified;
    @JacksonXmlProperty(localName = "ETag", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public String eTag;
}
