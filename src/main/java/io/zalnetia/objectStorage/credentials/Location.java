/*
 * Holds a place description bound by Jackson: the JSON key id fills locationId, and city, state,
 * country and continent fill the fields of the same name. Lombok's @Data adds equals and hashCode
 * but does not generate the setters and toString written here.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.Getter;

@Data
@Getter
public class Location {
    @JsonProperty("id")
    private String locationId;
    @JsonProperty("city")
    private String city;
    @JsonProperty("state")
    private String state;
    @JsonProperty("country")
    private String country;
    @JsonProperty("continent")
    private String continent;

    public String toString() {
        // The bare id is printed only when all four place fields are null; otherwise all four are
        // joined in a fixed order, e.g. "Lyon / ARA / FR / EU".
        if (city == null && state == null && country == null && continent == null) {
            return locationId;
        } else {
            return city + " / " + state + " / " + country + " / " + continent;
        }
    }

    @JsonProperty("id")
    public void setLocationId(String locationId){
        this.locationId = locationId;
    }

    @JsonProperty("city")
    public void setCity(String city){
        this.city = city;
    }

    @JsonProperty("state")
    public void setState(String state){
        this.state = state;
    }

    @JsonProperty("country")
    public void setCountry(String country){
        this.country = country;
    }

    @JsonProperty("continent")
    public void setContinent(String continent){
        this.continent = continent;
    }
}
