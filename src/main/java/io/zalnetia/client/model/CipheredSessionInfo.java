/*
 * Jackson-mapped pair of strings holding ciphered session info and a secured key pair.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CipheredSessionInfo
{
    @JsonProperty("cipheredInfo")
    private String cipheredInfo;

    @JsonProperty("securedKeyPair")
    private String securedKeyPair;
}
