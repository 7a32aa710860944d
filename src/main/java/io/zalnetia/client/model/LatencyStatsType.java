/*
 * Gives each upload size bucket an integer index, 0 to 8 in declaration order, which is both its
 * JSON form and its toString text; fromValue maps an index back to the constant.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum LatencyStatsType {
    UPLOAD_0MB_1MB(0),
    UPLOAD_1MB_2MB(1),
    UPLOAD_2MB_3MB(2),
    UPLOAD_3MB_4MB(3),
    UPLOAD_4MB_5MB(4),
    UPLOAD_5MB_6MB(5),
    UPLOAD_6MB_7MB(6),
    UPLOAD_7MB_8MB(7),
    UPLOAD_ABOVE_8MB(8);

    private final int index;

    private LatencyStatsType(int index) {
        this.index = index;
    }

    @JsonValue
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // So UPLOAD_2MB_3MB prints as 2.
        return String.valueOf(index);
    }

    @JsonCreator
    public static LatencyStatsType fromValue(int index) {
        for (LatencyStatsType item : LatencyStatsType.values()) {
            if (item.index == index) {
                return item;
            }
        }
        // An index outside 0 to 8 returns null.
        return null;
    }
}
