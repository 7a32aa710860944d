/*
 * Holds the parameters of a paged object listing: a parent id, direction, page size, marker, name
 * prefix, a deletion-time window, four sets of state filters, and the matching options exactMatch,
 * selections and disambiguationPage. Instances come from the long constructor or from JSON through
 * ObjectListQueryConverter, and toJson goes back through the same converter. Neither path checks
 * the values. A caller must run validate to enforce the page size, filter and window rules, and it
 * signals a broken rule with an exception carrying HTTP-style status 422.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.model.ApiError;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@DataObject(generateConverter = true)
public class ObjectListQuery {

    private String parentId;
    /**
     * Boolean and Integer wrappers let null stand for "not given", which the converter uses to
     * leave keys out of JSON.
     */
    private Boolean isForwardList;
    private Integer maxElements;
    private String marker;

    private String prefix;

    /**
     * These bounds are compared only by validate, and only when both are set.
     */
    private Instant notDeletedBefore;
    private Instant notDeletedAfter;

    /**
     * Each state filter is null when absent. A non-null set that holds a null element fails
     * validate.
     */
    private Set<FeObjectImmutabilityState> immutabilityStateFilter;
    private Set<FeObjectCachedState> cachedStateFilter;
    private Set<FeObjectTransitState> transitStateFilter;
    private Set<FeObjectRehydrationState> rehydrationStateFilter;

    /**
     * The long constructor does not take these three fields, so they stay null until a setter or
     * the JSON constructor sets them.
     */
    private Boolean exactMatch;
    private List<Integer> selections;

    private Integer disambiguationPage;


    /**
     * Stores every argument by reference, without checks, so later changes to a passed set show
     * through this query. Call validate before using the values.
     */
    public ObjectListQuery(
            String parentId,
            Boolean isForwardList,
            Integer maxElements,
            String marker,
            String prefix,
            Instant notDeletedBefore,
            Instant notDeletedAfter,
            Set<FeObjectImmutabilityState> immutabilityStateFilter,
            Set<FeObjectCachedState> cachedStateFilter,
            Set<FeObjectTransitState> transitStateFilter,
            Set<FeObjectRehydrationState> rehydrationStateFilter
    ) {
        this.parentId = parentId;
        this.isForwardList = isForwardList;
        this.maxElements = maxElements;
        this.marker = marker;
        this.prefix = prefix;
        this.notDeletedBefore = notDeletedBefore;
        this.notDeletedAfter = notDeletedAfter;
        this.immutabilityStateFilter = immutabilityStateFilter;
        this.cachedStateFilter = cachedStateFilter;
        this.transitStateFilter = transitStateFilter;
        this.rehydrationStateFilter = rehydrationStateFilter;
    }

    /**
     * Sets only the fields whose JSON key is present with a matching type. It does not call
     * validate, and a malformed instant string makes this constructor throw.
     */
    public ObjectListQuery(JsonObject jsonMap) {
        ObjectListQueryConverter.fillFromEntries(jsonMap, this);
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        ObjectListQueryConverter.writeJson(this, json);
        return json;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Boolean getIsForwardList() {
        return isForwardList;
    }

    public void setIsForwardList(Boolean isForwardList) {
        this.isForwardList = isForwardList;
    }

    public Integer getMaxElements() {
        return maxElements;
    }

    public void setMaxElements(Integer maxElements) {
        this.maxElements = maxElements;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Instant getNotDeletedBefore() {
        return notDeletedBefore;
    }

    public void setNotDeletedBefore(Instant notDeletedBefore) {
        this.notDeletedBefore = notDeletedBefore;
    }

    public Instant getNotDeletedAfter() {
        return notDeletedAfter;
    }

    public void setNotDeletedAfter(Instant notDeletedAfter) {
        this.notDeletedAfter = notDeletedAfter;
    }

    public Set<FeObjectImmutabilityState> getImmutabilityStateFilter() {
        return immutabilityStateFilter;
    }

    public void setImmutabilityStateFilter(Set<FeObjectImmutabilityState> immutabilityStateFilter) {
        this.immutabilityStateFilter = immutabilityStateFilter;
    }

    public Set<FeObjectCachedState> getCachedStateFilter() {
        return cachedStateFilter;
    }

    public void setCachedStateFilter(Set<FeObjectCachedState> cachedStateFilter) {
        this.cachedStateFilter = cachedStateFilter;
    }

    public Set<FeObjectTransitState> getTransitStateFilter() {
        return transitStateFilter;
    }

    public void setTransitStateFilter(Set<FeObjectTransitState> transitStateFilter) {
        this.transitStateFilter = transitStateFilter;
    }

    public Set<FeObjectRehydrationState> getRehydrationStateFilter() {
        return rehydrationStateFilter;
    }

    public void setRehydrationStateFilter(Set<FeObjectRehydrationState> rehydrationStateFilter) {
        this.rehydrationStateFilter = rehydrationStateFilter;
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


    /**
     * Checks maxElements, then the four state filters, then the deletion window, and throws the
     * first failure built by ApiError.newSimpleException with status 422. If every check passes it
     * returns normally and changes nothing.
     */
    public void validate() {
        // Null skips the check. A value of 0 or -5 is rejected, while 1 passes.
        if (maxElements != null && maxElements <= 0) {
            throw ApiError.newSimpleException(422, "Bad value '%s'", maxElements);
        }
        // An empty set passes, because anyMatch on an empty stream is false. Only a set with a
        // null member fails.
        if (immutabilityStateFilter != null && immutabilityStateFilter.stream().anyMatch(Objects::isNull)) {
            throw ApiError.newSimpleException(422, "Bad value '%s'", immutabilityStateFilter);
        }
        if (cachedStateFilter != null && cachedStateFilter.stream().anyMatch(Objects::isNull)) {
            throw ApiError.newSimpleException(422, "Bad value '%s'", cachedStateFilter);
        }
        if (transitStateFilter != null && transitStateFilter.stream().anyMatch(Objects::isNull)) {
            throw ApiError.newSimpleException(422, "Bad value '%s'", transitStateFilter);
        }
        if (rehydrationStateFilter != null && rehydrationStateFilter.stream().anyMatch(Objects::isNull)) {
            throw ApiError.newSimpleException(422, "Bad value '%s'", rehydrationStateFilter);
        }
        // The window is checked only when both bounds are set. Equal instants pass because isAfter
        // is strict, but a notDeletedBefore one second later than notDeletedAfter fails.
        if (notDeletedAfter != null && notDeletedBefore != null) {
            if (notDeletedBefore.isAfter(notDeletedAfter)) {
                // The message prints the two bounds inside the brackets "[" and "[", with
                // notDeletedBefore first.
                throw ApiError.newSimpleException(422, "Bad value '%s'", "[" + notDeletedBefore + ", " + notDeletedAfter + "[");
            }
        }
    }

}
