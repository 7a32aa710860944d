/*
 * Converts an ObjectListQuery to and from a Vert.x JsonObject. fillFromEntries walks the JSON
 * entries and, for each known key whose value has the expected type, builds the Java value and
 * calls the matching setter. Instants are parsed from ISO_INSTANT text, and arrays become a
 * LinkedHashSet of states or an ArrayList of integers. writeJson passes the JsonObject's backing
 * map to writeMap, which writes one key for each non-null field and formats instants and states
 * back into strings. A field that is null on one side is absent on the other, so the JSON
 * constructor followed by toJson keeps exactly the keys that were read.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

public class ObjectListQueryConverter {


    public  static void fillFromEntries(Iterable<Map.Entry<String, Object>> in, ObjectListQuery out) {
        // Unknown keys match no case and are ignored. Known keys with the wrong value type are
        // skipped the same way, leaving the field as it was.
        for (Map.Entry<String,Object >entry:in) {
            switch (entry.getKey()) {
                case "cachedStateFilter":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        // A LinkedHashSet keeps the first-seen order and merges equal deserialized
                        // states into one element.
                        java.util.LinkedHashSet<io.zalnetia.common.model.object.FeObjectCachedState> list = new java.util.LinkedHashSet<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            // Items that are not strings are dropped silently. Each string's
                            // deserialize result is added unchecked, leaving null members to
                            // ObjectListQuery.validate.
                            if (item instanceof String)
                                list.add(FeObjectCachedState.deserialize((String)item));
                        });
                        // A fresh set replaces any earlier filter, even when the JSON array was
                        // empty, giving an empty set rather than null.
                        out.setCachedStateFilter(list);
                    }
                    break;
                case "disambiguationPage":
                    // Any Number is narrowed with intValue: 2.9 becomes 2, and a long outside the
                    // int range keeps only its low 32 bits, so 4294967297 becomes 1.
                    if (entry.getValue() instanceof Number) {
                        out.setDisambiguationPage(((Number)entry.getValue()).intValue());
                    }
                    break;
                case "exactMatch":
                    // Only a real Boolean is accepted. The string "true" is ignored.
                    if (entry.getValue() instanceof java.lang.Boolean) {
                        out.setExactMatch((Boolean)(entry.getValue()));
                    }
                    break;
                case "immutabilityStateFilter":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        java.util.LinkedHashSet<io.zalnetia.common.model.object.FeObjectImmutabilityState> list = new java.util.LinkedHashSet<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof String)
                                list.add(FeObjectImmutabilityState.deserialize((String)item));
                        });
                        out.setImmutabilityStateFilter(list);
                    }
                    break;
                case "isForwardList":
                    // As with exactMatch, only a JSON boolean sets the direction, and any other
                    // value leaves it null.
                    if (entry.getValue() instanceof java.lang.Boolean) {
                        out.setIsForwardList((Boolean)(entry.getValue()));
                    }
                    break;
                case "marker":
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setMarker((String)(entry.getValue()));
                    }
                    break;
                case "maxElements":
                    if (entry.getValue() instanceof Number) {
                        // The same intValue narrowing applies here, so 0.5 becomes 0, which
                        // validate then rejects along with any negative size.
                        out.setMaxElements(((Number)entry.getValue()).intValue());
                    }
                    break;
                case "notDeletedAfter":
                    if (entry.getValue() instanceof java.lang.String) {
                        // ISO_INSTANT needs UTC text ending in Z. A malformed string throws
                        // DateTimeParseException out of fillFromEntries, and so out of the JSON
                        // constructor.
                        out.setNotDeletedAfter(java.time.Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)(entry.getValue()))));
                    }
                    break;
                case "notDeletedBefore":
                    if (entry.getValue() instanceof java.lang.String) {
                        // The two bounds are not compared here. validate does that after both are
                        // set.
                        out.setNotDeletedBefore(java.time.Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)(entry.getValue()))));
                    }
                    break;
                case "parentId":
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setParentId((String)(entry.getValue()));
                    }
                    break;
                case "prefix":
                    if (entry.getValue() instanceof java.lang.String) {
                        out.setPrefix((String)(entry.getValue()));
                    }
                    break;
                case "rehydrationStateFilter":
                    // This filter is read the same way as cachedStateFilter, with
                    // FeObjectRehydrationState.deserialize applied to each string item.
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        java.util.LinkedHashSet<io.zalnetia.common.model.object.FeObjectRehydrationState> list = new java.util.LinkedHashSet<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof String)
                                list.add(FeObjectRehydrationState.deserialize((String)item));
                        });
                        out.setRehydrationStateFilter(list);
                    }
                    break;
                case "selections":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        // An ArrayList keeps duplicates and the given order. Items that are not
                        // Numbers, JSON null among them, are dropped, and the rest are narrowed
                        // with intValue.
                        java.util.ArrayList<java.lang.Integer> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof Number)
                                list.add(((Number)item).intValue());
                        });
                        out.setSelections(list);
                    }
                    break;
                case "transitStateFilter":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        java.util.LinkedHashSet<io.zalnetia.common.model.object.FeObjectTransitState> list = new java.util.LinkedHashSet<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof String)
                                list.add(FeObjectTransitState.deserialize((String)item));
                        });
                        out.setTransitStateFilter(list);
                    }
                    break;
            }
        }
    }

    /**
     * Writes into out's backing map, so out is changed in place and keys for fields that are null
     * keep their old values.
     */
    public  static void writeJson(ObjectListQuery in, JsonObject out) {
        writeMap(in, out.getMap());
    }

    public  static void writeMap(ObjectListQuery in, Map<String,Object> out) {
        // An empty set still writes an empty array, so null and empty stay distinct after a round
        // trip.
        if (in.getCachedStateFilter() != null) {
            JsonArray array = new JsonArray();
            in.getCachedStateFilter().forEach( item -> {
                // Elements are serialized in the set's own iteration order, which for a set built
                // by fillFromEntries is the first-seen order.
                array.add(FeObjectCachedState.serialize(item));
            });
            out.put("cachedStateFilter", array);
        }
        if (in.getDisambiguationPage() != null) {
            out.put("disambiguationPage", in.getDisambiguationPage());
        }
        if (in.getExactMatch() != null) {
            out.put("exactMatch", in.getExactMatch());
        }
        if (in.getImmutabilityStateFilter() != null) {
            JsonArray array = new JsonArray();
            in.getImmutabilityStateFilter().forEach( item -> {
                array.add(FeObjectImmutabilityState.serialize(item));
            });
            out.put("immutabilityStateFilter", array);
        }
        if (in.getIsForwardList() != null) {
            out.put("isForwardList", in.getIsForwardList());
        }
        if (in.getMarker() != null) {
            out.put("marker", in.getMarker());
        }
        if (in.getMaxElements() != null) {
            out.put("maxElements", in.getMaxElements());
        }
        if (in.getNotDeletedAfter() != null) {
            // Uses the same ISO_INSTANT formatter that fillFromEntries parses with, so instants
            // round-trip. The text is always UTC with a Z suffix.
            out.put("notDeletedAfter", DateTimeFormatter.ISO_INSTANT.format(in.getNotDeletedAfter()));
        }
        if (in.getNotDeletedBefore() != null) {
            out.put("notDeletedBefore", DateTimeFormatter.ISO_INSTANT.format(in.getNotDeletedBefore()));
        }
        if (in.getParentId() != null) {
            out.put("parentId", in.getParentId());
        }
        if (in.getPrefix() != null) {
            out.put("prefix", in.getPrefix());
        }
        if (in.getRehydrationStateFilter() != null) {
            JsonArray array = new JsonArray();
            in.getRehydrationStateFilter().forEach( item -> {
                array.add(FeObjectRehydrationState.serialize(item));
            });
            out.put("rehydrationStateFilter", array);
        }
        if (in.getSelections() != null) {
            JsonArray array = new JsonArray();
            // Integers are copied one by one into a new JsonArray, so later changes to the list do
            // not touch the JSON.
            in.getSelections().forEach( item -> {
                array.add(item);
            });
            out.put("selections", array);
        }
        if (in.getTransitStateFilter() != null) {
            JsonArray array = new JsonArray();
            in.getTransitStateFilter().forEach( item -> {
                array.add(FeObjectTransitState.serialize(item));
            });
            out.put("transitStateFilter", array);
        }
    }

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;
}
