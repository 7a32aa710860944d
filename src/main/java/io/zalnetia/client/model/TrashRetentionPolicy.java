package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Data
public class TrashRetentionPolicy {
    @JsonProperty("days")
    private Integer days;
    @JsonProperty("trashConfigurationHistory")
    private List<TrashConfigurationRecord> trashConfigurationHistory;
    @JsonProperty("applyToVersions")
    private boolean applyToVersions;

    /**
     * Returns the retention days in force at an epoch-millisecond instant. With no history, days
     * must be set, because it is unboxed.
     */
    @JsonIgnore
    public int getRetentionDaysAt(long instant) {
        if (trashConfigurationHistory == null || trashConfigurationHistory.isEmpty()) {
            return days;
        }

        // History runs newest first, so the first match is the newest record already effective.
        // With no match, the oldest record's value stands.
        int recordDays = trashConfigurationHistory.getLast().getRetentionDays();
        TrashConfigurationRecord record = trashConfigurationHistory.stream()
                // Records with applyForAllObjects match regardless of their effective timestamp.
                .filter(r -> (instant >= r.getEffectiveTimestamp()) || r.isApplyForAllObjects())
                .findFirst()
                .orElse(null);

        if (record != null) {
            recordDays = record.getRetentionDays();
        }

        return recordDays;
    }

    /**
     * Returns the records whose retention still covers the moment just before the next newer
     * record took effect. The newest record is always kept. A null or empty history gives an
     * immutable empty list.
     */
    @JsonIgnore
    public List<TrashConfigurationRecord> getActiveTrashConfigurations() {
        if (trashConfigurationHistory == null || trashConfigurationHistory.isEmpty()) {
            return List.of();
        }

        List<TrashConfigurationRecord> active = new ArrayList<>();
        long nextRecordDate = Instant.now().toEpochMilli();

        for (TrashConfigurationRecord record : trashConfigurationHistory) {
            if (!record.isExpiredAt(nextRecordDate)) {
                active.add(record);
            }
            // Walk from the newest record to the oldest; each record is checked
            // against the moment just before the newer record took effect.
            nextRecordDate = record.getEffectiveTimestamp() - 1L;
        }

        // Make sure the first record is included
        if (!active.contains(trashConfigurationHistory.getFirst())) {
            active.addFirst(trashConfigurationHistory.getFirst());
        }

        return active;
    }

    /**
     * Example: days 100 and one record effective 10 days ago with 30 days. The result is
     * max(now-10d, now-30d) = now-10d. The floor is now-100d, so the cutoff is now-10d.
     */
    @JsonIgnore
    public long getExpirationCutoff() {
        long now = Instant.now().toEpochMilli();
        if (trashConfigurationHistory != null && !trashConfigurationHistory.isEmpty()) {
            // Start at now, we can only make the result smaller.
            long result = now;
            // Keep track from the newest date to the oldest;
            // each record is compared with the newer one to detect a range overlap.
            long previousTimestamp = now;
            for (TrashConfigurationRecord record : trashConfigurationHistory) {
                long expiration = now - TimeUnit.DAYS.toMillis(record.getRetentionDays());
                // Check if this expiration overlaps with the previous record.
                if (expiration < previousTimestamp) {
                    // If we found any overlap, we will use that as the cutoff
                    result = Math.min(result, Math.max(record.getEffectiveTimestamp(), now - TimeUnit.DAYS.toMillis(record.getRetentionDays())));
                }

                // Keep track of the next
                previousTimestamp = record.getEffectiveTimestamp();
            }

            // Never go earlier than the base retention
            return Math.max(result, now - TimeUnit.DAYS.toMillis(days));
        }

        return now - TimeUnit.DAYS.toMillis(days);
    }

    /**
     * More than one active record means an older configuration still applies, even when days is 0.
     */
    @JsonIgnore
    public boolean hasRetention() {
        return days > 0 || getActiveTrashConfigurations().size() > 1;
    }

    @JsonIgnore
    @Override
    public String toString() {
        if (trashConfigurationHistory != null && !trashConfigurationHistory.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (TrashConfigurationRecord r : trashConfigurationHistory) {
                sb.append(Instant.ofEpochMilli(r.getEffectiveTimestamp()));
                sb.append(", ");
                sb.append(r.getRetentionDays());
                sb.append("; ");
            }

            // Removes the trailing "; " left after the last entry.
            sb.delete(sb.length() - 2, sb.length());
            sb.append("]");
            return sb.toString();
        }

        return "" + days;
    }
}
