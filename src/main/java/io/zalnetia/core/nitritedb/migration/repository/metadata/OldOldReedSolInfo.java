/*
 * Holds four int parameters, size, w, k and m, as a plain value object, copied from an
 * OldReedSolInfo or left at zero by the no-argument constructor; toString prints them in the order
 * size, k, m, w.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.objectStorage.ec.old.OldReedSolInfo;

public class OldOldReedSolInfo {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.objectStorage.ec.ReedSolInfo";

    private int size, w, k, m;

    public OldOldReedSolInfo() {
    }

    public OldOldReedSolInfo(OldReedSolInfo info) {
        this.size = info.getSize();
        this.k = info.getK();
        this.m = info.getM();
        this.w = info.getW();
    }

    public int getSize() {
        return size;
    }

    public int getW() {
        return w;
    }

    public int getK() {
        return k;
    }

    public int getM() {
        return m;
    }

    @Override
    public String toString() {
        return "{size=%d, k=%d, m=%d, w=%d}".formatted(size, k, m, w);
    }
}
