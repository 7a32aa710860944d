/*
 * Describes a place by id, city, state, country and continent, converts it to and from JsonObject
 * through FeLocationConverter, and renders a short city and country label in toString.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeLocation {
    private String id;
    private String city;
    private String state;
    private String country;
    private String continent;

    public FeLocation(String id, String city, String state, String country, String continent) {
        this.id = id;
        this.city = city;
        this.state = state;
        this.country = country;
        this.continent = continent;
    }

    public FeLocation(JsonObject json) {
        FeLocationConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        FeLocationConverter.writeJson(this, json);
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    /**
     * Omits the city when it is null or only whitespace, so city Paris with country France gives
     * Paris / France, while a blank city gives France alone. State, continent and id never appear.
     * A null country yields null in the first case and the text null after the slash in the
     * second.
     */
    @Override
    public String toString() {
        String result;
        if (city == null || city.isBlank()) {
            result = country;
        } else {
            result = city + " / " + country;
        }
        return result;
    }

}
