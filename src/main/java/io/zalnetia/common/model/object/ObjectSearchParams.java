/*
 * Holds the inputs of a search by object ids: the list of ids, plus the exactMatch, selections and
 * disambiguationPage options. It converts to and from JSON through ObjectSearchParamsConverter.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class ObjectSearchParams {

    private List<String> objectIds;
    private Boolean exactMatch;
    /**
     * Selections keep their order and any duplicates, since they are stored as a List.
     */
    private List<Integer> selections;

    private Integer disambiguationPage;

    /**
     * Only the ids are set here. exactMatch, selections and disambiguationPage stay null until a
     * setter sets them.
     */
    public ObjectSearchParams(List<String> objectIds) {
        this.objectIds = objectIds;
    }

    /**
     * Keys that are absent or have the wrong type leave their fields null. Nothing checks the ids
     * for emptiness or null members.
     */
    public ObjectSearchParams(JsonObject jsonMap) {
        ObjectSearchParamsConverter.fillFromEntries(jsonMap, this);
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        ObjectSearchParamsConverter.writeJson(this, json);
        return json;
    }

    public List<String> getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(List<String> objectIds) {
        this.objectIds = objectIds;
    }

    public Boolean getExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(Boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public List<Integer> getSelections() {
        return selections;
    }

    public void setSelections(List<Integer> selections) {
        this.selections = selections;
    }

    public Integer getDisambiguationPage() {
        return disambiguationPage;
    }

    public void setDisambiguationPage(Integer disambiguationPage) {
        this.disambiguationPage = disambiguationPage;
    }
}
