/*
 * Lists the object kinds file, folder and volume. The lowercase value serves both as the JSON form
 * and as the toString output.
 */
package io.zalnetia.common.model.object;

public enum FeObjectType {
  FILE("file"),
  FOLDER("folder"),
  VOLUME("volume");

  private final String value;

  FeObjectType(String value) {
    this.value = value;
  }

  public boolean isFile() {
    return equals(FILE);
  }

  /**
   * Folders and volumes count as containers, and files do not.
   */
  public boolean isContainer() {
    return equals(FOLDER) || equals(VOLUME);
  }

  public static String serialize(FeObjectType value) {
    // Goes through toString, which returns the same string as getValue.
    return value.toString();
  }

  public static FeObjectType deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }  public static FeObjectType fromValue(String value) {
    // Ignores case, so "Folder" gives FOLDER. Null or unknown input returns null.
    for (FeObjectType val : values()) {
      if (val.value.equalsIgnoreCase(value)) {
        return val;
      }
    }
    return null;
  }


}
