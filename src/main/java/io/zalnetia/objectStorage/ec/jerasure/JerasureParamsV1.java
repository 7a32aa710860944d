package io.zalnetia.objectStorage.ec.jerasure;

import io.zalnetia.objectStorage.ec.EC;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Parameters of a Jerasure v1 block: the encoded data's size, k, m, w and the block's row (data
 * rows 0 to k - 1, recovery rows after them). The block bytes are the row itself.
 */
public record JerasureParamsV1(int originalSize, int k, int m, int w, int row) implements EC.BlockParameters {

    public static JerasureParamsV1 readFrom(ObjectInput in) throws IOException {
        return new JerasureParamsV1(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public EC.Configuration configuration() {
        return new EC.Configuration(k, m);
    }

    @Override
    public EC.Version version() {
        return EC.Version.JERASURE_V1;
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
        out.writeInt(row);
    }
}
