/*
 * Holds one string stored in JSON under the short property name "1", used both when writing and
 * when reading back.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NameHolder {

    private final String value;
    
    @JsonCreator
    public NameHolder(
            @JsonProperty("1") String value) {
        this.value = value;
    }

    @JsonProperty("1") public String getValue() {
        return value;
    }

}
