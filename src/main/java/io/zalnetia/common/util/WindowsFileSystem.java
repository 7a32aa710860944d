/*
 * Native helpers for Windows file and drive details. NativeBinding wraps the Java foreign function
 * API: it caches downcall handles by symbol name and builds upcall stubs. The outer methods use
 * JNA to read a file's security descriptor, to test whether a drive letter is taken, and to
 * collect mapped network drive letters from the user hives under HKEY_USERS.
 */
package io.zalnetia.common.util;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

public class WindowsFileSystem {

    public static final class NativeBinding {
        private static final Linker linker = Linker.nativeLinker();

        private static final SymbolLookup symbolLookup = combinedLookup();

        private static final MethodHandles.Lookup lookup = MethodHandles.lookup();

        /**
         * The cache is keyed by name alone, so the first descriptor supplied for a symbol decides
         * the handle that every later call gets.
         */
        private static final ConcurrentMap<String, MethodHandle> handleCache = new ConcurrentHashMap<>();

        /**
         * A pointer layout with an effectively unbounded byte target, so memory at a returned
         * address can be read without resizing the segment first.
         */
        public static final AddressLayout addressLayout = ValueLayout.ADDRESS
                .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

        public static MethodHandle downcallHandle(final String name, final Supplier<FunctionDescriptor> fd) {
            // The descriptor supplier runs only on a cache miss. A missing symbol throws and
            // caches nothing, so a later call retries the lookup.
            return handleCache.computeIfAbsent(name, n -> symbolLookup
                    .find(n)
                    .map(ms -> linker.downcallHandle(ms, fd.get()))
                    .orElseThrow(() -> new RuntimeException(String.format("could not find '%s' function", n))));
        }

        public static <F> MemorySegment upcallStub(final Class<F> targetClass, final String targetMethod,
                final F target,
                final FunctionDescriptor functionDescriptor, final Arena arena) {
            try {
                // The Java method must match the descriptor's method type exactly, and binding the
                // target gives a handle that native code can call. The stub stays valid only while
                // the arena is open.
                final var targetHandle = lookup
                        .findVirtual(targetClass, targetMethod, functionDescriptor.toMethodType())
                        .bindTo(target);
                return linker.upcallStub(targetHandle, functionDescriptor, arena);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }

        private static SymbolLookup combinedLookup() {
            final var loaderLookup = SymbolLookup.loaderLookup();
            // Symbols from libraries loaded through this class loader take precedence over the
            // linker's default libraries.
            return name -> loaderLookup.find(name).or(() -> linker.defaultLookup().find(name));
        }

        private NativeBinding() {
        }
    }

    private static final String longPathPrefix = "\\\\?\\";

    public static byte[] getFileSecurity(String path) throws IOException {
        if (!Platform.isWindows()) {
            return null;
        }

        if (!path.startsWith(longPathPrefix)) {
            // The \\?\ prefix makes Windows skip normal path parsing, which lifts the MAX_PATH
            // length limit.
            path = longPathPrefix + path;
        }

        try {
            int requestedInformation = WinNT.OWNER_SECURITY_INFORMATION
                    | WinNT.GROUP_SECURITY_INFORMATION
                    | WinNT.DACL_SECURITY_INFORMATION;

            IntByReference lpnSize = new IntByReference();

            // The first call passes no buffer and only asks for the size. Failure with
            // ERROR_INSUFFICIENT_BUFFER is expected and leaves the needed byte count in lpnSize;
            // any other error is thrown.
            if (!Advapi32.INSTANCE.GetFileSecurity(path, requestedInformation, null, 0, lpnSize)) {
                int errno = Kernel32.INSTANCE.GetLastError();
                if (WinError.ERROR_INSUFFICIENT_BUFFER != errno) {
                    throw new Win32Exception(errno);
                }
            }

            int sdSize = lpnSize.getValue();
            Memory sdMem = new Memory(sdSize);

            if (!Advapi32.INSTANCE.GetFileSecurity(path, requestedInformation, sdMem, sdSize, lpnSize)) {
                sdMem.clear();
                throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            }

            try {
                // Returns the owner, group and DACL descriptor as the raw bytes GetFileSecurity
                // wrote; the native copy is zeroed on both exit paths.
                return sdMem.getByteArray(0, Math.toIntExact(sdMem.size()));
            } finally {
                sdMem.clear();
            }
        } catch (Win32Exception e) {
            throw new IOException(e);
        }
    }

    public static boolean isDriveUsable(final char driveLetter, Set<Character> reservedDriveLetters) {
        // True when the drive root exists, or when the letter is reserved even though nothing is
        // mounted, such as an unmounted 'Z' listed as reserved.
        return Kernel32.INSTANCE.GetDriveType(driveLetter + ":\\") != WinBase.DRIVE_NO_ROOT_DIR
                || reservedDriveLetters.contains(driveLetter);
    }

    public static Set<Character> getNetworkDriveLetters() {
        Set<Character> driveNames = new HashSet<>();

        try {
            String[] sids = Advapi32Util.registryGetKeys(WinReg.HKEY_USERS);

            for (String sid : sids) {
                // Skips the _Classes companion hives and names shorter than ten characters, such
                // as .DEFAULT.
                if (sid.endsWith("_Classes") || sid.length() < 10)
                    continue;

                try {
                    String networkKey = sid + "\\Network";
                    Advapi32Util.Account account = Advapi32Util.getAccountBySid(sid);

                    if (Advapi32Util.registryKeyExists(WinReg.HKEY_USERS, networkKey)) {
                        // Each subkey of Network is named by a drive letter; only subkeys that
                        // hold a RemotePath value count, and each adds its first character.
                        for (String driveLetter : Advapi32Util.registryGetKeys(WinReg.HKEY_USERS, networkKey)) {
                            String drivePath = networkKey + "\\" + driveLetter;
                            String remotePathKey = drivePath + "\\RemotePath";

                            if (Advapi32Util.registryValueExists(WinReg.HKEY_USERS, drivePath, "RemotePath")) {
                                String remotePath = Advapi32Util.registryGetStringValue(WinReg.HKEY_USERS, drivePath,
                                        "RemotePath");

                                Loggers.systemLogger.info("User {} drive {} path {}", account.name, driveLetter,
                                        remotePath);

                                driveNames.add(driveLetter.charAt(0));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure in one hive, such as an SID that cannot be resolved to an account,
                    // is printed, and the loop moves on to the next hive.
                    System.err.println("Could not access drives for SID: " + sid);
                }
            }
        } catch (Exception e) {
            // If HKEY_USERS cannot be listed, the error is logged and the letters gathered so far
            // are returned.
            Loggers.systemLogger.error("", e);
        }

        return driveNames;
    }
}
