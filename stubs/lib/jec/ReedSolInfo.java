/*
 * Stand-in for jec.ReedSolInfo, a class of an erasure-coding library that no package registry
 * serves. Legacy cloud objects (LegacyCloudObject) carry it as a Java-serialized object: the
 * original size and the Reed-Solomon k, m and w of the data. Only what the project uses.
 */
package jec;

import java.io.Serializable;

public class ReedSolInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int size;
    private final int k;
    private final int m;
    private final int w;

    public ReedSolInfo(int size, int k, int m, int w) {
        this.size = size;
        this.k = k;
        this.m = m;
        this.w = w;
    }

    public int getSize() {
        return size;
    }

    public int getK() {
        return k;
    }

    public int getM() {
        return m;
    }

    public int getW() {
        return w;
    }
}
