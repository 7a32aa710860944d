/*
 * Builds the bucket listing response from the owner plus a Buckets element that holds one Bucket
 * element for each BucketEntry in the list.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * Bucket listing response.
 */
@JacksonXmlRootElement(localName = "ListAllMyBucketsResult",
                       namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ListAllMyBucketsResult extends ResponseBase {

  /**
   * Keeps the caller's list reference rather than a copy, so later changes to that list show up in
   * the output.
   */
  @JsonCreator
  public ListAllMyBucketsResult(
      Owner owner,
      List<BucketEntry> buckets) {
    this.owner = owner;
    this.buckets = buckets;
  }

  @JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner owner;

  /**
   * The wrapper nests each entry as a Bucket element inside a single Buckets element.
   */
  @JacksonXmlElementWrapper(localName = "Buckets",
                            namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public List<BucketEntry> buckets;
}
