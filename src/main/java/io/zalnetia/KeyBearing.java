/*
 * Base for values that are handed their store key after decoding.
 */
package io.zalnetia;

public abstract class KeyBearing {
    protected abstract void setKey(Object key);
}
