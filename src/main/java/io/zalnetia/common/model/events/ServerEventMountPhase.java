/*
 * Enum of four mount phases, each bound to a lowercase string that toString, getValue and
 * serialize return. fromValue and deserialize turn that string back into the constant.
 */
package io.zalnetia.common.model.events;

public enum ServerEventMountPhase {
  START("start"),
  MOUNT("mount"),
  SUCCESS("success"),
  FAILURE("failure");



  private final String value;

  ServerEventMountPhase(String value){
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
   * Compares with equalsIgnoreCase in declaration order, so "FAILURE" returns FAILURE. A null or
   * unknown string returns null.
   */
  public static ServerEventMountPhase fromValue(String value){
    for(ServerEventMountPhase enumValue : ServerEventMountPhase.values())
    {
      if(enumValue.value.equalsIgnoreCase(value)){
        return enumValue;
      }
    }
    return null;
  }

  /**
   * The argument must be non-null, because toString is called on it directly.
   */
  public static String serialize(ServerEventMountPhase serveEventMessagePhase){
    return serveEventMessagePhase.toString();
  }
  public static ServerEventMountPhase deserialize(String serveEventMessagePhaseString){
    return fromValue(serveEventMessagePhaseString);
  }
}
