/*
 * Jackson-mapped result of a request, carrying a success flag, a status code, a message and an
 * error text.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MultiStatusResponse {

    /**
     * The JSON key isSuccess fills the field success.
     */
    @JsonProperty("isSuccess")
    private boolean success;

    /**
     * Boxed, so it stays null when the key is absent.
     */
    @JsonProperty("status")
    private Integer status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("error")
    private String error;
}
