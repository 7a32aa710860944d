package io.zalnetia.client;

import lombok.Data;

/**
 * An object containing the response of an API call.
 *
 * @param <T> Type of the data returned by the API call
 */
@Data
public class ApiResponseWHttpInfo<T> {

  private final T data;
  private final ResponseInfo responseInfo;

  public ApiResponseWHttpInfo(T data, ResponseInfo responseInfo) {
    this.data = data;
    this.responseInfo = responseInfo;
  }
}
