/*
 * Couples an ItemInfo with an active flag, serialized under keys "1" and "2"; the key it receives
 * is passed straight to the item, which is where getItemName reads it back.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class TrackedItem extends KeyBearing {
    private final ItemInfo item;
    private boolean active;

    @JsonCreator
    public TrackedItem(@JsonProperty("1") ItemInfo item, @JsonProperty("2") boolean active) {
        this.item = item;
        this.active = active;
    }

    @JsonProperty("1")
    public ItemInfo getItem() {
        return item;
    }

    @JsonProperty("2")
    public boolean isActive() {
        return active;
    }

    @JsonIgnore
    public String getItemName() {
        // Returns null until setKey has run; item is not null-checked, so a null item makes this
        // and setKey throw.
        return item.getResolvedName();
    }

    @JsonIgnore
    public void activate() {
        this.active = true;
    }

    @JsonIgnore
    public void deactivate() {
        this.active = false;
    }

    @Override
    protected void setKey(Object key) {
        this.item.setKey(key);
    }
}
