/*
 * Enum of event kinds, each bound to a string that serves as its JSON form under the eventType
 * key. serialize gives that string and deserialize finds the constant again, which lets the
 * converters round-trip a type through text. The event class constructors pick the constant that
 * tags them.
 */
package io.zalnetia.common.model.events;

public enum ServerEventType {
  MOUNT_VOLUME("mountVolume"),
  CACHE_STATE("cacheState"),
  INTERNET_STATE("internetState"),
  PRIVATE_NODE_WARNING("privateNodeWarning"),
  PROGRESS_UPDATE("progressUpdate"),
  UPDATE_COMPLETED("updateCompleted"),
  CONNECTED("connected"),
  METRICS("metrics"),
  LOGOUT("logout"),
  LOGIN("login"),
  LOCK("lock"),
  UNLOCK("unlock");

  private final String value;

  ServerEventType(String value){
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
   * Checks constants in declaration order with equalsIgnoreCase, so "PROGRESSUPDATE" finds
   * PROGRESS_UPDATE. A null or unknown string returns null, which the converters then store as the
   * event type.
   */
  public static ServerEventType fromValue(String value){
    for(ServerEventType enumValue : ServerEventType.values())
    {
      if(enumValue.value.equalsIgnoreCase(value)){
        return enumValue;
      }
    }
    return null;
  }

  /**
   * Callers must pass a non-null type, because toString is invoked on it. The converters check for
   * null before calling.
   */
  public static String serialize(ServerEventType serveEventType){
    return serveEventType.toString();
  }
  public static ServerEventType deserialize(String eventTypeString){
    return fromValue(eventTypeString);
  }
}
