/*
 * Immutable name and value pair for request parameters. Null or blank inputs are ignored, so each
 * field keeps the empty string and the getters never return null; for example, new Parameter(" ",
 * null) yields "" and "".
 */
package io.zalnetia.client.utils;

public class Parameter {
    private String name = "";
    private String value = "";

    public Parameter(String name, String value) {
        setName(name);
        setValue(value);
    }

    private void setName(String name) {
        if (!isNonBlank(name)) return;
        this.name = name;
    }

    private void setValue(String value) {
        if (!isNonBlank(value)) return;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private boolean isNonBlank(String value) {
        if (value == null) return false;
        if (value.trim().isEmpty()) return false;
        return true;
    }
}
