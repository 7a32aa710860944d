/*
 * Holds a name plus a map of Location values keyed by name, which Jackson builds from one flat
 * JSON object.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class NamedLocations {
	private String name;
	private Map<String, Location> locations;

	public NamedLocations() {
	}

	@JsonCreator
	public NamedLocations(Map<String, Object> other) {
		this.name = (String)other.remove("name");
		this.locations = new HashMap<String, Location>();
		ObjectMapper mapper = new ObjectMapper();
		for(Map.Entry<String, Object> en : other.entrySet()) {
			try {
				Location loc = mapper.convertValue(en.getValue(), Location.class);
				this.locations.put(en.getKey(), loc);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Location> getLocations() {
		return locations;
	}

	public void setLocations(Map<String, Location> locations) {
		this.locations = locations;
	}
}
