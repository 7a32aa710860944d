package io.zalnetia.objectStorage.ec.jerasure;

import io.zalnetia.objectStorage.ec.EC;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Parameters of a Jerasure v0 block: the encoded data's size, k, m and w. Blocks written by this
 * program have a block size computed from them; legacy blocks (calculateBlockSize false) take it
 * from their own length. Only the four numbers are serialized, so read blocks compute it.
 */
public record JerasureParamsV0(int originalSize, int k, int m, int w, boolean calculateBlockSize) implements EC.BlockParameters {

    public JerasureParamsV0(int originalSize, int k, int m, int w) {
        this(originalSize, k, m, w, true);
    }

    public static JerasureParamsV0 readFrom(ObjectInput in) throws IOException {
        return new JerasureParamsV0(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public EC.Configuration configuration() {
        return new EC.Configuration(k, m);
    }

    @Override
    public EC.Version version() {
        return EC.Version.JERASURE_V0;
    }

    @Override
    public boolean hasConfiguration(int k, int m) {
        return this.k == k && this.m == m;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(originalSize);
        out.writeInt(k);
        out.writeInt(m);
        out.writeInt(w);
    }
}
