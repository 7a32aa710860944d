/*
 * Describes one trash entry: id, size, last update time, current flag, user email, a dtime
 * timestamp in epoch milliseconds and an optional expiry time. JSON conversion goes through
 * TrashEntryConverter. The entry writes itself as a row of a TextTable, in one of two forms. One
 * shows the last update time and current flag. The other shows dtime and the days left until
 * expiry.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

@DataObject(generateConverter = true)
public class TrashEntry {

    private int id;
    private long size;
    private Instant lastUpdateAt;
    private boolean current;

    private String userEmail;
    /**
     * Epoch milliseconds rather than an Instant. writeTableRowWithExpiry wraps it with
     * Instant.ofEpochMilli.
     */
    private long dtime;
    private Instant expiryTime;

    public TrashEntry(int id, long size, Instant lastUpdateAt, boolean current, String userEmail, long dtime, Instant expiryTime) {
        this.id = id;
        this.size = size;
        // This constructor rejects a null lastUpdateAt or userEmail with NullPointerException. The
        // JSON constructor and setUserEmail apply no such check to the email.
        this.lastUpdateAt = Objects.requireNonNull(lastUpdateAt);
        this.current = current;
        this.userEmail = Objects.requireNonNull(userEmail);
        this.dtime = dtime;
        this.expiryTime = expiryTime;
    }

    public TrashEntry(JsonObject jsonObject) {
        // Fields absent from the JSON keep Java defaults: 0, false or null. lastUpdateAt in
        // particular stays null until the key is read.
        TrashEntryConverter.readEntries(jsonObject, this);
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        TrashEntryConverter.writeJson(this, jsonObject);
        return jsonObject;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Instant getLastUpdateAt() {
        return this.lastUpdateAt;
    }

    public void setLastUpdateAt(Instant lastUpdateAt) {
        // Null is rejected here, so only an entry built from JSON without lastUpdateAt can hold
        // null.
        this.lastUpdateAt = Objects.requireNonNull(lastUpdateAt);
    }

    public boolean isCurrent() {
        return this.current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public long getDtime() {
        return this.dtime;
    }

    public void setDtime(long dtime) {
        this.dtime = dtime;
    }

    public Instant getExpiryTime() {
        return this.expiryTime;
    }

    public void setExpiryTime(Instant expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void writeTableRow(TextTable textTable) {
        // Calls toEpochMilli on lastUpdateAt, so it throws NullPointerException when that field is
        // null. The size is formatted by ByteSizes and the time by LocalTimeUtil.
        textTable.addIntCell(this.id).addCell(ByteSizes.formatBytes(size)).addCell(LocalTimeUtil.formatEpochMillis(this.lastUpdateAt.toEpochMilli())).addBooleanCell(this.current).addCell(this.userEmail);
    }

    /**
     * For example, a dtime ten days ago and an expiryTime thirty days after dtime give 30 - 10 =
     * 20, shown as "20 days". Both terms count whole days, truncated toward zero. expiryTime must
     * be non-null or DAYS.between throws.
     */
    public void writeTableRowWithExpiry(TextTable textTable) {
        // Days left until expiry: total retention days minus days already elapsed since deletion
        long expiryDays = ChronoUnit.DAYS.between(Instant.ofEpochMilli(this.dtime), this.expiryTime) - ChronoUnit.DAYS.between(Instant.ofEpochMilli(this.dtime), Instant.now());

        String expiryFormatted;
        // Zero, and any negative count once expiry has passed, all show as Today.
        if (expiryDays <= 0L) {
            expiryFormatted = "Today";
        } else {
            // Uses the singular only for exactly one day: 1 gives "1 day", 2 gives "2 days".
            expiryFormatted = expiryDays + (expiryDays == 1L ? " day" : " days");
        }

        // Unlike writeTableRow, dtime takes the time column and the expiry text takes the place of
        // the current flag.
        textTable.addIntCell(this.id).addCell(ByteSizes.formatBytes(size)).addCell(LocalTimeUtil.formatEpochMillis(this.dtime)).addCell(expiryFormatted).addCell(this.userEmail);
    }
}
