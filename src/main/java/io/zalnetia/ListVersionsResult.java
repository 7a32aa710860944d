/*
 * Holds one page of a versioned object listing under a ListVersionsResult root in the S3 XML
 * namespace. The creator takes all thirteen values and stores them. For the encoding type "url",
 * it then overwrites the key markers, prefix, delimiter, every version key, every delete-marker
 * key and every common prefix with urlEncode results. The version-id markers, name and
 * encodingType are left as given.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * Versioned listing. Versions and delete markers are separate repeated elements under the root,
 * typed ObjectVersionEntry and ObjectVersion respectively.
 */
@JacksonXmlRootElement(localName = "ListVersionsResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ListVersionsResult extends ResponseBase {

  @JacksonXmlProperty(localName = "IsTruncated", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean isTruncated;

  /**
   * Omitted when null, as are the other three markers, so a result built with null markers writes
   * none of these four elements.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "KeyMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String keyMarker;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "VersionIdMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String versionIdMarker;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "NextKeyMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String nextKeyMarker;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "NextVersionIdMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String nextVersionIdMarker;

  /**
   * Version entries go out as repeated Version elements with no wrapper; unlike DeleteMarker, this
   * list has no NON_NULL rule.
   */
  @JacksonXmlProperty(localName = "Version", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<ObjectVersionEntry> versions;

  /**
   * Delete markers are written as repeated DeleteMarker elements directly under the root, and the
   * whole group is left out when the list is null.
   */
  @JacksonXmlProperty(localName = "DeleteMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public List<ObjectVersion> deleteMarkers;

  @JacksonXmlProperty(localName = "Name", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String name;

  @JacksonXmlProperty(localName = "Prefix", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String prefix;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "Delimiter", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String delimiter;

  @JacksonXmlProperty(localName = "MaxKeys", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int maxKeys;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JacksonXmlProperty(localName = "CommonPrefixes", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<CommonPrefix> commonPrefixes;

  /**
   * Written even when null; in the creator, only the exact value "url" switches on encoding.
   */
  @JacksonXmlProperty(localName = "EncodingType", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String encodingType;

  @JsonCreator
  public ListVersionsResult(boolean isTruncated,
                            String keyMarker,
                            String versionIdMarker,
                            String nextKeyMarker,
                            String nextVersionIdMarker,
                            List<ObjectVersionEntry> versions,
                            List<ObjectVersion> deleteMarkers,
                            String name,
                            String prefix,
                            String delimiter,
                            int maxKeys,
                            List<CommonPrefix> commonPrefixes,
                            String encodingType) {
    this.isTruncated = isTruncated;
    this.keyMarker = keyMarker;
    this.versionIdMarker = versionIdMarker;
    this.nextKeyMarker = nextKeyMarker;
    this.nextVersionIdMarker = nextVersionIdMarker;
    this.versions = versions;
    this.deleteMarkers = deleteMarkers;
    this.name = name;
    this.prefix = prefix;
    this.delimiter = delimiter;
    this.maxKeys = maxKeys;
    this.commonPrefixes = commonPrefixes;
    this.encodingType = encodingType;
    // A null or differently cased encodingType skips this block, leaving every string exactly as
    // passed.
    if ("url".equals(encodingType)) {
      // Only the key markers are encoded; versionIdMarker and nextVersionIdMarker pass through
      // untouched.
      this.keyMarker = urlEncode(keyMarker);
      this.nextKeyMarker = urlEncode(nextKeyMarker);
      this.prefix = urlEncode(prefix);
      this.delimiter = urlEncode(delimiter);
      if (versions != null) {
        // Keys are replaced in place on the caller's ObjectVersionEntry objects, so reusing the
        // same list for another "url" result would encode those keys twice.
        versions.forEach(entry -> entry.key = urlEncode(entry.key));
      }
      if (deleteMarkers != null) {
        // Delete markers hold keys too and get the same in-place treatment through the
        // ObjectVersion type.
        deleteMarkers.forEach(entry -> entry.key = urlEncode(entry.key));
      }
      if (commonPrefixes != null) {
        commonPrefixes.forEach(entry -> entry.prefix = urlEncode(entry.prefix));
      }
    }
  }
}
