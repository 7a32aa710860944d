/*
 * Runs native calls that report failure through an error-pointer out-parameter, and turns a set
 * error into a RocksDBException carrying the native message; null allocation results become
 * OutOfMemoryError.
 */
package org.dratania.rocksdb.internal.util;

import java.util.function.Consumer;
import java.util.function.Function;

import jnr.ffi.Pointer;
import jnr.ffi.byref.PointerByReference;

import org.dratania.rocksdb.api.RocksDBException;

public final class ErrorUtil {

    public static <T> T checkErrorAndReturn(Function<PointerByReference, T> function) throws RocksDBException {
        var errPtr = new PointerByReference();
        // The callback hands errPtr to the native call; it stays null unless the call sets an
        // error, and the result is returned only when none was set.
        var result = function.apply(errPtr);
        var errorMessage = getErrorMessage(errPtr.getValue());
        if(errorMessage != null){
            throw new RocksDBException(errorMessage);
        }
        return result;
    }

    public static void checkError(Consumer<PointerByReference> function) throws RocksDBException {
        var errPtr = new PointerByReference();
        function.accept(errPtr);
        var errorMessage = getErrorMessage(errPtr.getValue());
        if(errorMessage != null){
            throw new RocksDBException(errorMessage);
        }
    }

    /**
     * type becomes the OutOfMemoryError message.
     */
    public static <T> T checkNull(String type, T result) throws OutOfMemoryError {
        if(result != null){
            return result;
        } else {
            throw new OutOfMemoryError(type);
        }
    }

    private static String getErrorMessage(Pointer error) {
        if (error == null) {
            return null;
        } else {
            return MemUtil.getString(error, 0);
        }
    }

    private ErrorUtil() {}
}
