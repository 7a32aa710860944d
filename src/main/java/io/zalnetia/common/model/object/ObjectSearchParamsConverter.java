package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converts ObjectSearchParams to and from JSON. fillFromEntries matches each entry's key, checks
 * the value's type, and builds Java values: Numbers are narrowed to int, and arrays become
 * ArrayLists that hold only the items of the right type. writeJson hands the JsonObject's backing
 * map to writeMap, which writes one key for each non-null field, copying lists element by element
 * into new JsonArrays.
 */
public class ObjectSearchParamsConverter {


    public  static void fillFromEntries(Iterable<Map.Entry<String, Object>> in, ObjectSearchParams out) {
        for (Map.Entry<String,Object >entry:in) {
            switch (entry.getKey()) {
                case "disambiguationPage":
                    if (entry.getValue() instanceof Number) {
                        // intValue narrows any Number, so 3.7 becomes 3 and an out-of-range long
                        // keeps only its low 32 bits.
                        out.setDisambiguationPage(((Number)entry.getValue()).intValue());
                    }
                    break;
                case "exactMatch":
                    if (entry.getValue() instanceof java.lang.Boolean) {
                        // Only a JSON boolean is accepted. Strings such as "false" leave the field
                        // null.
                        out.setExactMatch((Boolean)(entry.getValue()));
                    }
                    break;
                case "objectIds":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        java.util.ArrayList<java.lang.String> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof String)
                                list.add((String)item);
                        });
                        out.setObjectIds(list);
                    }
                    break;
                case "selections":
                    if (entry.getValue() instanceof io.vertx.core.json.JsonArray) {
                        java.util.ArrayList<java.lang.Integer> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)entry.getValue()).forEach( item -> {
                            if (item instanceof Number)
                                list.add(((Number)item).intValue());
                        });
                        out.setSelections(list);
                    }
                    break;
            }
        }
    }

    /**
     * The target JsonObject is changed in place, and keys that writeMap does not write are kept.
     */
    public  static void writeJson(ObjectSearchParams in, JsonObject out) {
        writeMap(in, out.getMap());
    }

    public  static void writeMap(ObjectSearchParams in, Map<String,Object> out) {
        if (in.getDisambiguationPage() != null) {
            out.put("disambiguationPage", in.getDisambiguationPage());
        }
        if (in.getExactMatch() != null) {
            out.put("exactMatch", in.getExactMatch());
        }
        // An empty list writes an empty array, while a null list writes no key. The two stay
        // distinct after a round trip.
        if (in.getObjectIds() != null) {
            JsonArray array = new JsonArray();
            in.getObjectIds().forEach( item -> {
                // Ids are added as they are. Reading back keeps only string items, so a null id in
                // the list would not survive a round trip.
                array.add(item);
            });
            out.put("objectIds", array);
        }
        if (in.getSelections() != null) {
            JsonArray array = new JsonArray();
            in.getSelections().forEach( item -> {
                array.add(item);
            });
            out.put("selections", array);
        }
    }

    private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;
}
