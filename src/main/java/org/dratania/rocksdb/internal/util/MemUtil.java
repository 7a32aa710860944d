/*
 * Helpers over jnr-ffi pointers that allocate and free native memory, copy Java strings and byte
 * arrays in and out, and read or write size_t values at the platform's native width.
 */
package org.dratania.rocksdb.internal.util;

import com.kenai.jffi.MemoryIO;

import java.nio.charset.StandardCharsets;

import jnr.ffi.Pointer;
import jnr.ffi.Type;
import jnr.ffi.TypeAlias;

import org.dratania.rocksdb.internal.lib.LibRocksDB;

public final class MemUtil {
    private static final Type SIZE_TYPE = LibRocksDB.RUNTIME.findType(TypeAlias.size_t);

    public static int pointerLength(){
        return LibRocksDB.RUNTIME.addressSize();
    }

    public static int size_tLength(){
        return SIZE_TYPE.size();
    }

    public static Pointer allocate(int size) {
        // The true flag asks for zeroed memory, which fromString relies on for its terminator.
        long address = MemoryIO.getInstance().allocateMemory(size, true);
        return Pointer.wrap(LibRocksDB.RUNTIME, address, size);
    }

    public static void free(Pointer pBuf) {
        // Null pointers and address 0 are skipped, so freeing them does nothing.
        if(pBuf != null && pBuf.address() != 0) {
            MemoryIO.getInstance().freeMemory(pBuf.address());
        }
    }

    public static void putSize_t(Pointer pBuf, long offset, int value){
        pBuf.putInt(SIZE_TYPE, offset, value);
    }

    public static AutoPtr fromString(String text){
        final var bytes = text.getBytes(StandardCharsets.UTF_8);
        // One extra byte leaves room for the NUL terminator, which stays zero from allocate;
        // addExact throws instead of wrapping on huge input.
        var len = Math.addExact(bytes.length, 1);
        var ptr = new AutoPtr(len);
        ptr.p.put(0, bytes, 0, bytes.length);
        return ptr;
    }

    public static AutoPtr fromBytes(byte[] bytes){
        return fromBytes(bytes, 0, bytes.length);
    }

    public static AutoPtr fromBytes(byte[] bytes, int offset, int length){
        var ptr = new AutoPtr(length);
        ptr.p.put(0, bytes, offset, length);
        return ptr;
    }

    public static int getSize_t(Pointer pBuf, long offset){
        // Masking reads the value as unsigned, so a stored -1 becomes 4294967295, which toIntExact
        // rejects with ArithmeticException.
        return Math.toIntExact(pBuf.getInt(SIZE_TYPE, offset) & 0xFFFFFFFFL);
    }

    public static String getString(Pointer pBuf, long offset) {
        // A size of Long.MAX_VALUE marks a pointer with unknown bounds, so the NUL search is
        // capped at Integer.MAX_VALUE bytes; otherwise it stays within the bytes after offset.
        int maxLengthToFindZero = pBuf.size() == 9223372036854775807L
                ? 2147483647
                : Math.toIntExact(pBuf.size() - offset);
        return pBuf.getString(offset, maxLengthToFindZero, StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(Pointer pBuf, long offset, long size){
        return getBytes(pBuf, offset, Math.toIntExact(size));
    }

    public static byte[] getBytes(Pointer pBuf, long offset, int size){
        var bytes = new byte[size];
        pBuf.get(offset, bytes, 0, bytes.length);
        return bytes;
    }

    public static boolean bool(byte val){
        return val != 0;
    }

    public static byte bool(boolean val){
        return (byte)(val ? 1 : 0);
    }

    private MemUtil(){}
}
