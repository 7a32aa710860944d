/*
 * Wraps a FileExtensions value for JSON binding under one property name. A null value is replaced
 * with the shared empty instance, so getFileExtensions never returns null. The shared mapper
 * pretty-prints the output and puts each array element on its own line.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class FileExtensionsConfig {
  public static ObjectMapper getMapper() {
    return MAPPER;
  }

  /**
   * With a line-feed array indenter, the extension list is written one string per line.
   * FileExtensions always writes at least two strings.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
          .configure(SerializationFeature.INDENT_OUTPUT, true)
          .setDefaultPrettyPrinter(new DefaultPrettyPrinter().withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE));

  private final FileExtensions fileExtensions;

  public FileExtensionsConfig() {
    this.fileExtensions = FileExtensions.empty();
  }

  @JsonCreator
  public FileExtensionsConfig(@JsonProperty(FileExtensionKeys.DATA_SYNC_FILE_EXTENSIONS_WITH_HASH) FileExtensions fileExtensions) {
    this.fileExtensions = fileExtensions != null ? fileExtensions : FileExtensions.empty();
  }

  @JsonProperty(FileExtensionKeys.DATA_SYNC_FILE_EXTENSIONS_WITH_HASH)
  public FileExtensions getFileExtensions() {
    return fileExtensions;
  }
}
