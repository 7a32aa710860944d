/*
 * Holds one page of a version-two object listing. It shares the ListBucketResult root name with
 * the version-one result but adds KeyCount, StartAfter and the continuation tokens. The creator
 * copies all twelve arguments into fields. For the encoding type "url", it then overwrites prefix,
 * delimiter, startAfter, every contents key and every common prefix with their urlEncode results.
 * Name, encodingType, keyCount and both tokens are stored as given.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "ListBucketResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ListObjectsV2Result extends ResponseBase {

  @JsonCreator
  public ListObjectsV2Result(String name,
                             String prefix,
                             int keyCount,
                             int maxKeys,
                             boolean isTruncated,
                             String encodingType,
                             String delimiter,
                             List<ObjectInfo> contents,
                             List<CommonPrefix> commonPrefixes,
                             String startAfter,
                             String continuationToken,
                             String nextContinuationToken) {
    this.name = name;
    this.prefix = prefix;
    this.keyCount = keyCount;
    this.maxKeys = maxKeys;
    this.isTruncated = isTruncated;
    this.encodingType = encodingType;
    this.delimiter = delimiter;
    this.contents = contents;
    this.commonPrefixes = commonPrefixes;
    this.startAfter = startAfter;
    this.continuationToken = continuationToken;
    this.nextContinuationToken = nextContinuationToken;
    // The continuation tokens are sent back as given, so they stay as they are.
    if ("url".equals(encodingType)) {
      this.prefix = urlEncode(prefix);
      this.delimiter = urlEncode(delimiter);
      // Of the paging values, only startAfter is encoded.
      this.startAfter = urlEncode(startAfter);
      if (contents != null) {
        // Each ObjectInfo in the caller's list has its key replaced in place, so reusing that list
        // for another "url" result would encode the keys twice.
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

  /**
   * Taken from the constructor argument rather than from the size of contents, so the two can
   * differ if the caller passes them out of step.
   */
  @JacksonXmlProperty(localName = "KeyCount", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int keyCount;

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
   * Written as repeated Contents elements with no wrapper; unlike CommonPrefixes it has no
   * NON_NULL rule.
   */
  @JacksonXmlProperty(localName = "Contents", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<ObjectInfo> contents;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "ContinuationToken", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String continuationToken;

  /**
   * Omitted from the XML when null, as are ContinuationToken and StartAfter.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "NextContinuationToken", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String nextContinuationToken;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "StartAfter", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String startAfter;
}
