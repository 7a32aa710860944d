/*
 * Enum of three message levels, each paired with a lowercase string used as its text form.
 * toString, getValue and serialize all return that string, and fromValue and deserialize map it
 * back.
 */
package io.zalnetia.common.model.events;

public enum ServerEventMessageType {
  INFORMATION("information"),
  WARNING("warning"),
  ERROR("error");

  private final String value;

  ServerEventMessageType(String value){
    this.value = value;
  }

  public String getValue(){
    return value;
  }

  @Override
  public String toString(){
    return value;
  }

  /**
   * A linear, case-insensitive scan: "Warning" returns WARNING. No match, or a null argument,
   * returns null rather than throwing.
   */
  public static ServerEventMessageType fromValue(String value){
    for(ServerEventMessageType enumValue : ServerEventMessageType.values())
    {
      if(enumValue.value.equalsIgnoreCase(value)){
        return enumValue;
      }
    }
    return null;
  }


  /**
   * Throws NullPointerException when given null, since it calls toString on the argument.
   */
  public static String serialize(ServerEventMessageType serveEventMessageType){
    return serveEventMessageType.toString();
  }
  public static ServerEventMessageType deserialize(String serveEventMessageTypeString){
    return fromValue(serveEventMessageTypeString);
  }
}
