package io.zalnetia;

import java.util.List;

/**
 * The JVM system properties that older installs set through "java-options=-D..." lines to give the
 * agent a proxy. Only the https and http proxy properties are known.
 */
final class JavaOptions {
  static final List<String> SCHEMES = List.of("https", "http");
  static final List<String> KEYS = List.of("proxyHost", "proxyPort", "proxyUser", "proxyPassword");
  static final List<String> PROPERTY_NAMES = SCHEMES.stream()
          .flatMap(scheme -> KEYS.stream().map(key -> scheme + "." + key))
          .toList();

  private JavaOptions() {
  }
}
