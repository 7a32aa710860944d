/*
 * Holds the shared string suffixes, prefixes and markers used in object keys. The class has only
 * constants, so changing one changes every key built with it.
 */
package io.zalnetia.objectStorage.client;

public class ObjectKeys {

  public static final String META_SUFFIX = ".meta";
  public static final String FR_SUFFIX = ".fr";
  public static final String AG_FR_SUFFIX = ".ag.fr";
  public static final String VERSION_SUFFIX = ".v";

  /** next object number */
  public static final String NEXT_NUM_PREFIX = "next-num-obj_";

  public static final String LOG_PREFIX = "l";

  public static final String LOG3_PREFIX = "l3";

  public static final String GC_PREFIX = "gc";
  public static final String GC_MARKER = "GC";
  public static final String AG_PREFIX = "ag.";
  public static final String DOT = ".";
}
