/*
 * Holds one page of a version-one object listing under a ListBucketResult root in the S3 XML
 * namespace. The creator first copies every argument into its field. Then, when the encoding type
 * is exactly "url", it replaces prefix, marker, nextMarker, delimiter, every contents key and
 * every common prefix with their urlEncode results. The creator never encodes name or
 * encodingType.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "ListBucketResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ListObjectsResult extends ResponseBase {

  @JsonCreator
  public ListObjectsResult(
          String name,
          String prefix,
          String marker,
          String nextMarker,
          int maxKeys,
          boolean isTruncated,
          String encodingType,
          String delimiter,
          List<ObjectSummary> contents,
          List<CommonPrefix> commonPrefixes) {
    this.name = name;
    this.prefix = prefix;
    this.marker = marker;
    this.nextMarker = nextMarker;
    this.maxKeys = maxKeys;
    this.isTruncated = isTruncated;
    this.encodingType = encodingType;
    this.delimiter = delimiter;
    this.contents = contents;
    this.commonPrefixes = commonPrefixes;
    // The literal is on the left, so a null encodingType simply skips encoding; any other
    // spelling, such as "URL", skips it too.
    if ("url".equals(encodingType)) {
      // Encoding reads from the constructor arguments, not the fields, and overwrites the raw
      // values stored just above.
      this.prefix = urlEncode(prefix);
      this.marker = urlEncode(marker);
      this.nextMarker = urlEncode(nextMarker);
      this.delimiter = urlEncode(delimiter);
      if (contents != null) {
        // The ObjectSummary objects in the caller's list are changed in place, so after
        // construction the caller's entries also hold encoded keys. Building a second "url" result
        // from the same list would encode them a second time.
        contents.forEach(entry -> entry.key = urlEncode(entry.key));
      }
      if (commonPrefixes != null) {
        commonPrefixes.forEach(entry -> entry.prefix = urlEncode(entry.prefix));
      }
    }
  }

  @JacksonXmlProperty(localName = "Name", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String name;

  @JacksonXmlProperty(localName = "Prefix", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String prefix;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Marker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String marker;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "NextMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String nextMarker ;

  @JacksonXmlProperty(localName = "MaxKeys", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int maxKeys;

  @JacksonXmlProperty(localName = "IsTruncated", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean isTruncated;

  @JacksonXmlProperty(localName = "EncodingType", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String encodingType;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Delimiter", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String delimiter;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "CommonPrefixes", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<CommonPrefix> commonPrefixes;

  /**
   * Contents has no NON_NULL rule, unlike CommonPrefixes, so an inclusion rule does not drop it
   * from the output when it is null.
   */
  @JacksonXmlProperty(localName = "Contents", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<ObjectSummary> contents;
}
