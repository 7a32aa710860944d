package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Base of the S3 XML request and response bodies. toXml writes the bean with its Jackson XML
 * annotations, after an XML declaration; null fields are left out.
 */
public abstract class ResponseBase {
  private static final XmlMapper XML_MAPPER = createMapper();

  private static XmlMapper createMapper() {
    XmlMapper mapper = new XmlMapper();
    mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    return mapper;
  }

  /**
   * A listing reply that says EncodingType=url carries its keys, prefixes, delimiter and markers
   * URL-encoded, since clients decode them; a space becomes %20. Null stays null.
   */
  static String urlEncode(String value) {
    return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public String toXml() {
    try {
      return XML_MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
