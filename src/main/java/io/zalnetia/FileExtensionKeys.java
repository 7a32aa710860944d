/*
 * Holds the JSON property name FileExtensionsConfig uses for its file extensions.
 */
package io.zalnetia;

public final class FileExtensionKeys {
  public static final String DATA_SYNC_FILE_EXTENSIONS_WITH_HASH = "dataSyncFileExtensionsWithHash";

  private FileExtensionKeys() {}
}
