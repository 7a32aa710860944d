/*
 * Holds mutable search criteria. These are a required list of object ids, an optional time window,
 * two optional flags, a list of integer selections and an optional disambiguation page. JSON
 * conversion goes through SearchFilterConverter. Boxed Boolean and Integer fields let null mean
 * "not specified", and the converter leaves null fields out of the JSON.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

@DataObject(generateConverter = true)
public class SearchFilter {

    /**
     * The four-argument constructor and setObjectIds throw NullPointerException on null. The JSON
     * constructor runs no such check, so the field stays null when the JSON has no objectIds
     * array.
     */
    private List<String> objectIds;
    private Instant notBefore;
    private Instant notAfter;
    private Boolean mergeFolder;
    private Boolean exactMatch;
    private List<Integer> selections;
    private Integer disambiguationPage;

    /**
     * exactMatch, selections and disambiguationPage start null here and are set only through their
     * setters or from JSON.
     */
    public SearchFilter(List<String> objectIds, Instant notBefore, Instant notAfter, Boolean mergeFolder) {
        this.objectIds = Objects.requireNonNull(objectIds);
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.mergeFolder = mergeFolder;
    }

    public SearchFilter(JsonObject jsonObject) {
        // No requireNonNull runs on this path, so every field may still be null afterwards.
        SearchFilterConverter.readEntries(jsonObject, this);
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        SearchFilterConverter.writeJson(this, jsonObject);
        return jsonObject;
    }

    public List<String> getObjectIds() {
        return this.objectIds;
    }

    public void setObjectIds(List<String> objectIds) {
        this.objectIds = Objects.requireNonNull(objectIds);
    }

    public Instant getNotBefore() {
        return this.notBefore;
    }

    public void setNotBefore(Instant notBefore) {
        this.notBefore = notBefore;
    }

    public Instant getNotAfter() {
        return this.notAfter;
    }

    public void setNotAfter(Instant notAfter) {
        this.notAfter = notAfter;
    }

    public Boolean isMergeFolder() {
        // Returns the boxed value, which may be null. Using it directly in a condition would throw
        // NullPointerException when unset.
        return this.mergeFolder;
    }

    public void setMergeFolder(Boolean mergeFolder) {
        this.mergeFolder = mergeFolder;
    }

    public Boolean isExactMatch() {
        return this.exactMatch;
    }

    public void setExactMatch(Boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public List<Integer> getSelections() {
        return this.selections;
    }

    /**
     * The list is stored as given, with no copy and no null check, unlike objectIds.
     */
    public void setSelections(List<Integer> selections) {
        this.selections = selections;
    }

    public Integer getDisambiguationPage() {
        return this.disambiguationPage;
    }

    public void setDisambiguationPage(Integer disambiguationPage) {
        this.disambiguationPage = disambiguationPage;
    }
}
