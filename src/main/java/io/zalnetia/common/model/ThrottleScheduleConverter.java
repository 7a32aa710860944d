/*
 * Maps ThrottleSchedule to and from JSON. The interval list becomes a JsonArray of nested interval
 * objects, and the week day becomes a string through FeWeekDay.serialize and deserialize. Each
 * nested element is handled by ThrottleInterval's own JSON constructor or toJson.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class ThrottleScheduleConverter {

    private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
    private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

    public static void fromEntries(Iterable<Map.Entry<String, Object>> json, ThrottleSchedule obj) {
        for (Map.Entry<String, Object> member : json) {
            switch (member.getKey()) {
                case "throttlingIntervals":
                    // A fresh ArrayList replaces whatever list the schedule held, and an empty
                    // array yields an empty list, not null.
                    if (member.getValue() instanceof JsonArray) {
                        java.util.ArrayList<io.zalnetia.common.model.ThrottleInterval> list = new java.util.ArrayList<>();
                        ((Iterable<Object>)member.getValue()).forEach(item -> {
                            // Elements that are not JSON objects, such as numbers or nulls, are
                            // dropped silently.
                            if (item instanceof JsonObject)
                                list.add(new io.zalnetia.common.model.ThrottleInterval((JsonObject)item));
                        });
                        obj.setThrottlingIntervals(list);
                    }
                    break;
                case "weekDay":
                    if (member.getValue() instanceof String) {
                        obj.setWeekDay(FeWeekDay.deserialize((String)member.getValue()));
                    }
                    break;
            }
        }
    }

    public static void toJson(ThrottleSchedule obj, JsonObject json) {
        toJson(obj, json.getMap());
    }

    public static void toJson(ThrottleSchedule obj, java.util.Map<String, Object> json) {

        // A null list omits the key, while an empty list writes [].
        if (obj.getThrottlingIntervals() != null) {
            JsonArray array = new JsonArray();
            // Each element is converted with its own toJson, so a null element in the list throws.
            obj.getThrottlingIntervals().forEach(item -> array.add(item.toJson()));
            json.put("throttlingIntervals", array);
        }
        if (obj.getWeekDay() != null) {
            json.put("weekDay", FeWeekDay.serialize(obj.getWeekDay()));
        }
    }
}
