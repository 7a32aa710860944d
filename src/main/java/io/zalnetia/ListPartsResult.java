/*
 * Holds one page of the parts uploaded so far for one multipart upload, under a ListPartsResult
 * root in the S3 XML namespace. The constructor copies its eleven arguments into public fields,
 * with no checks or encoding. It then sets checksumAlgorithm itself, so that field never comes
 * from the caller. The part-number markers, the page size and the truncation flag are primitives,
 * so each of them is always written.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JacksonXmlRootElement(localName = "ListPartsResult", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
public class ListPartsResult extends ResponseBase {
    public ListPartsResult(

            String bucket,

            String key,

            String uploadId,

            Owner initiator,

            Owner owner,

            String storageClass,

            int partNumberMarker,

            int nextPartNumberMarker,

            int maxParts,

            boolean isTruncated,

            List<UploadedPart> parts) {
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
        this.initiator = initiator;
        this.owner = owner;
        this.storageClass = storageClass;
        this.partNumberMarker = partNumberMarker;
        this.nextPartNumberMarker = nextPartNumberMarker;
        this.maxParts = maxParts;
        this.isTruncated = isTruncated;
        this.parts = parts;
        // Not a constructor argument: every instance starts with the same fixed string, and code
        // that needs another value must assign the public field after construction.
        this.checksumAlgorithm = "";
    }

  @JacksonXmlProperty(localName = "Bucket", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String bucket;

  @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String key;

  @JacksonXmlProperty(localName = "UploadId", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String uploadId;

  /**
   * Initiator and Owner both use the Owner type, and nothing stops the caller from passing the
   * same instance for both.
   */
  @JacksonXmlProperty(localName = "Initiator", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner initiator;
  @JacksonXmlProperty(localName = "Owner", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public Owner owner;

  @JacksonXmlProperty(localName = "StorageClass", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String storageClass;

  /**
   * As ints, these markers cannot be null or omitted, so both are written even when the caller has
   * no marker to give.
   */
  @JacksonXmlProperty(localName = "PartNumberMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int partNumberMarker;

  @JacksonXmlProperty(localName = "NextPartNumberMarker", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int nextPartNumberMarker;

  @JacksonXmlProperty(localName = "MaxParts", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public int maxParts;


  @JacksonXmlProperty(localName = "IsTruncated", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public boolean isTruncated;

  /**
   * Each UploadedPart becomes its own Part element directly under the root, with no wrapper and no
   * NON_NULL rule.
   */
  @JacksonXmlProperty(localName = "Part", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  @JacksonXmlElementWrapper(useWrapping = false)
  public List<UploadedPart> parts;

  @JacksonXmlProperty(localName = "ChecksumAlgorithm", namespace = "http://s3.amazonaws.com/doc/2006-03-01")
  public String checksumAlgorithm;
}
