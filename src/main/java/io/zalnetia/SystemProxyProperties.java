package io.zalnetia;

/**
 * Reads and clears the proxy given as JVM system properties (see {@link JavaOptions}), the way
 * older installs configured it.
 */
final class SystemProxyProperties {
  private SystemProxyProperties() {
  }

  static boolean hasProxyProperties() {
    return JavaOptions.PROPERTY_NAMES.stream().anyMatch(name -> System.getProperty(name) != null);
  }

  /**
   * The https property wins over the http one. Null when neither is set.
   *
   * @param key one of {@link JavaOptions#KEYS}, e.g. "proxyHost"
   */
  static String get(String key) {
    for (String scheme : JavaOptions.SCHEMES) {
      String value = System.getProperty(scheme + "." + key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  static void clear() {
    JavaOptions.PROPERTY_NAMES.forEach(System::clearProperty);
  }
}
