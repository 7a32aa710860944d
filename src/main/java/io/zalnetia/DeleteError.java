/*
 * Describes one key in a delete result: the key plus an optional version ID, error code, message
 * and delete-marker flag, each bound to an S3-namespace XML element.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class DeleteError {
    @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public String key;
    /**
     * NON_NULL here and on the next three fields leaves the element out of written XML while the
     * value is null; Key has no such rule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "VersionId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public String versionId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "Code", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public String code;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "Message", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public String message;
    /**
     * A Boolean wrapper rather than boolean, so an absent flag stays null and is omitted instead
     * of being written as false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "DeleteMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
    public Boolean deleteMarker;

    @JsonCreator
    public DeleteError(
            @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String key,
            @JacksonXmlProperty(localName = "VersionId", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String versionId,
            @JacksonXmlProperty(localName = "Code", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String code,
            @JacksonXmlProperty(localName = "Message", namespace = "http://s3.amazonaws.com/doc/2006-03-01") String message,
            @JacksonXmlProperty(localName = "DeleteMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01") Boolean deleteMarker) {
        this.key = key;
        this.versionId = versionId;
        this.code = code;
        this.message = message;
        this.deleteMarker = deleteMarker;
    }

    /**
     * Leaves every field null, so serializing such an instance writes none of the four NON_NULL
     * elements.
     */
    @JsonCreator
    public DeleteError() {
    }
}
