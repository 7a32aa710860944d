/*
 * Exposes a Java MergeOperator to RocksDB as a native merge operator by passing five callbacks to
 * rocksdb_mergeoperator_create. MergeFunctions stores the callbacks in fields, along with a native
 * copy of the operator's name, so they stay reachable while the native operator exists. When
 * native code calls fullMerge or partialMerge with raw pointers, the callback copies the key and
 * operands into byte arrays and calls the Java operator. It then returns a newly allocated native
 * buffer, which cleanValue frees. disposeInternal destroys the native operator first and only then
 * releases the name buffer.
 */
package org.dratania.rocksdb.api;

import java.util.ArrayList;
import java.util.List;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.api.callbacks.MergeOperator;
import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.lib.MergeOperatorCallbacks;
import org.dratania.rocksdb.internal.util.AutoPtr;

import static org.dratania.rocksdb.internal.util.ErrorUtil.checkNull;
import static org.dratania.rocksdb.internal.util.MemUtil.allocate;
import static org.dratania.rocksdb.internal.util.MemUtil.bool;
import static org.dratania.rocksdb.internal.util.MemUtil.free;
import static org.dratania.rocksdb.internal.util.MemUtil.fromString;
import static org.dratania.rocksdb.internal.util.MemUtil.getBytes;
import static org.dratania.rocksdb.internal.util.MemUtil.getSize_t;
import static org.dratania.rocksdb.internal.util.MemUtil.pointerLength;
import static org.dratania.rocksdb.internal.util.MemUtil.putSize_t;
import static org.dratania.rocksdb.internal.util.MemUtil.size_tLength;

public class InternalMergeOperator extends AbstractImmutableNativeReference
{
    private static final String TYPE = "RocksDB.MergeOperator";
    /**
     * Keeps the callback objects and the name buffer alive for as long as this reference lives;
     * disposeInternal closes it.
     */
    private final MergeFunctions mf;

    public static InternalMergeOperator create(MergeOperator op)
    {
        return new InternalMergeOperator(new MergeFunctions(op));
    }

    private InternalMergeOperator(MergeFunctions mf)
    {
        // The native operator is built from mf inside the super call, before the field is
        // assigned, so the callbacks already exist when the handle is created.
        super(createMergeOperator(mf));
        this.mf = mf;
    }

    public MergeOperator getMergeOperator()
    {
        return mf.getMergeOperator();
    }

    @Override
    protected void disposeInternal(Pointer nativeHandle)
    {
        // Destroy the native operator before closing mf, because the name callback returns a
        // pointer into mf's name buffer.
        LibRocksDB.INSTANCE.rocksdb_mergeoperator_destroy(nativeHandle);
        mf.close();
    }

    private static Pointer createMergeOperator(MergeFunctions mf)
    {
        // The null first argument is the state pointer handed back as the first parameter of every
        // callback; each callback here ignores it.
        return checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_mergeoperator_create(
                null,
                mf.getDestructor(),
                mf.getFullMerger(),
                mf.getPartialMerger(),
                mf.getValueCleaner(),
                mf.getNamer()));
    }

    private static final class MergeFunctions implements AutoCloseable
    {
        private final AutoPtr nameP;
        private final MergeOperator op;
        private final MergeOperatorCallbacks.Destructor destructor;
        private final MergeOperatorCallbacks.FullMerger fullMerger;
        private final MergeOperatorCallbacks.PartialMerger partialMerger;
        private final MergeOperatorCallbacks.ValueCleaner valueCleaner;
        private final MergeOperatorCallbacks.Namer namer;

        MergeFunctions(MergeOperator op)
        {
            // The name is copied into native memory once, and name() returns the same pointer on
            // every call until close().
            this.nameP = fromString(op.name());
            this.op = op;
            // Each method reference is created once and stored, so every getter returns the same
            // object and it remains reachable through this instance.
            this.destructor = this::destroy;
            this.fullMerger = this::fullMerge;
            this.partialMerger = this::partialMerge;
            this.valueCleaner = this::cleanValue;
            this.namer = this::name;
        }

        MergeOperator getMergeOperator()
        {
            return op;
        }

        MergeOperatorCallbacks.Destructor getDestructor()
        {
            return destructor;
        }

        MergeOperatorCallbacks.FullMerger getFullMerger()
        {
            return fullMerger;
        }

        MergeOperatorCallbacks.PartialMerger getPartialMerger()
        {
            return partialMerger;
        }

        MergeOperatorCallbacks.ValueCleaner getValueCleaner()
        {
            return valueCleaner;
        }

        MergeOperatorCallbacks.Namer getNamer()
        {
            return namer;
        }

        @Override
        public void close()
        {
            nameP.close();
        }

        @SuppressWarnings("unused")
        private Pointer name(Pointer ignored)
        {
            return nameP.p;
        }

        @SuppressWarnings("unused")
        private void destroy(Pointer ignored)
        {
            // nothing to release here; the name buffer is freed in close()
        }

        @SuppressWarnings("unused")
        private void cleanValue(Pointer ignored, Pointer val, long ignoredValLen)
        {
            // Frees buffers that fullMerge or partialMerge allocated; the length argument is not
            // needed for that.
            free(val);
        }

        @SuppressWarnings("unused")
        private Pointer fullMerge(
                Pointer ignored,
                Pointer keyP,
                long keyLen,
                Pointer existingValueP,
                long existingValueLen,
                Pointer operandsList,
                Pointer operandsListSizes,
                int numOperands,
                Pointer successP,
                Pointer newValueLenP)
        {
            try
            {
                byte[] key = getBytes(keyP, 0, keyLen);
                // A null existingValueP means the key has no existing value, and the Java operator
                // receives null.
                byte[] existingValue = existingValueP == null ? null :
                        getBytes(existingValueP, 0, existingValueLen);
                List<byte[]> operands = convertOperands(operandsList, operandsListSizes, numOperands);
                MergeOperator.Result res = op.fullMerge(key, existingValue, operands);
                // The success flag is written before the result is examined, so a failed result
                // still reports false to native code.
                successP.putByte(0, bool(res.isSuccess()));
                // A buffer is returned only for a successful result with non-null bytes. For
                // example, success with a null value yields success true, length 0 and a null
                // return, and a failed result's bytes are dropped.
                if (res.getNewValueOrOperand() != null && res.isSuccess())
                {
                    byte[] newValue = res.getNewValueOrOperand();
                    int newValueLen = newValue.length;
                    Pointer newValueP = allocate(newValueLen);
                    newValueP.put(0, newValue, 0, newValueLen);
                    putSize_t(newValueLenP, 0, newValueLen);
                    return newValueP;
                }
                else
                {
                    putSize_t(newValueLenP, 0, 0);
                    return null;
                }
            }
            catch(Throwable t)
            {
                System.err.println(Thread.currentThread().getName() +
                        " - ERROR: merge operator fullMerge failed!");
                t.printStackTrace();
                successP.putByte(0, bool(false));
                putSize_t(newValueLenP, 0, 0);
                return null;
            }
        }

        @SuppressWarnings("unused")
        private Pointer partialMerge(
                Pointer ignored,
                Pointer keyP,
                long keyLen,
                Pointer operandsList,
                Pointer operandsListSizes,
                int numOperands,
                Pointer successP,
                Pointer newOperandLenP)
        {
            try
            {
                byte[] key = getBytes(keyP, 0, keyLen);
                List<byte[]> operands = convertOperands(operandsList, operandsListSizes, numOperands);
                MergeOperator.Result res = op.partialMerge(key, operands);
                successP.putByte(0, bool(res.isSuccess()));
                // Same rule as fullMerge: only a successful, non-null operand is copied into a new
                // native buffer.
                if (res.getNewValueOrOperand() != null && res.isSuccess())
                {
                    byte[] newOperand = res.getNewValueOrOperand();
                    int newOperandLen = newOperand.length;
                    Pointer newOperandP = allocate(newOperandLen);
                    newOperandP.put(0, newOperand, 0, newOperandLen);
                    putSize_t(newOperandLenP, 0, newOperandLen);
                    return newOperandP;
                }
                else
                {
                    putSize_t(newOperandLenP, 0, 0);
                    return null;
                }
            }
            catch(Throwable t)
            {
                System.err.println(Thread.currentThread().getName() +
                        " - ERROR: merge operator partialMerge failed!");
                t.printStackTrace();
                successP.putByte(0, bool(false));
                putSize_t(newOperandLenP, 0, 0);
                return null;
            }
        }

        /**
         * operandsList is a native array of numOperands pointers, and operandsListSizes is a
         * parallel array of size_t lengths. Each offset advances by its own element width, so on a
         * 64-bit platform operand 2 is read at offset 16 in both arrays.
         */
        private static List<byte[]> convertOperands(
                Pointer operandsList,
                Pointer operandsListSizes,
                int numOperands)
        {
            // With numOperands zero the loop does not run and an empty list is returned.
            List<byte[]> list = new ArrayList<>(numOperands);
            long pointerOffset = 0;
            long sizeOffset = 0;
            for (int i = 0; i < numOperands; i++)
            {
                Pointer operandPointer = operandsList.getPointer(pointerOffset);
                int operandSize = getSize_t(operandsListSizes, sizeOffset);
                byte[] bytes = getBytes(operandPointer, 0, operandSize);
                list.add(bytes);
                pointerOffset += pointerLength();
                sizeOffset += size_tLength();
            }
            return list;
        }
    }
}
