/*
 * Holds the settings an API client is built from: base path, debug flag and two nullable timeouts;
 * callers use the Lombok builder because the all-args constructor is package-private.
 */
package io.zalnetia.client;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ApiClientOptions {

  /**
   * Default connection timeout.
   */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 10_000;

  /**
   * Default read timeout.
   */
  public static final int DEFAULT_READ_TIMEOUT = 10_000;

  private String basePath;
  private boolean debugging;
  private Integer connectionTimeout;
  private Integer readTimeout;
}
