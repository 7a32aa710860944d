/*
 * Finds and loads the native RocksDB library for the current platform. The static block picks the
 * platform's library name and file name, then extracts that file from the classpath resources
 * beside this class into a directory. loadLibrary then points jnr-ffi's search path at that
 * directory and loads the library by name, failing at once if it cannot.
 */
package org.dratania.rocksdb.internal.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;

import jnr.ffi.LibraryLoader;
import jnr.posix.util.Platform;

class RocksDBLoader {

	private static final String ROCKSDB_VERSION = "7.9.2";
	private static final String LIB_PATH_DIR_PROPERTY_NAME = "jnr-rocksdb.lib.path.dir";

	private static final String SHARED_LIB_PATH;
	private static final Collection<String> LIBRARY_NAMES;

	static {
		Map<String, String> libFiles;
		// Example for 64-bit Linux: name rocksdb-7.9.2-linux64, file librocksdb-7.9.2-linux64.so;
		// Windows adds no prefix, giving rocksdb-7.9.2-win64.dll. Other platforms stop class
		// initialization here.
		if (Platform.IS_WINDOWS && Platform.IS_64_BIT) {
			String rocksDBLib = getRocksDBLibraryName("win64");
			libFiles = Map.of(rocksDBLib, getLibraryFile("", rocksDBLib, "dll"));
		} else if (Platform.IS_MAC) {
			String rocksDBLib = getRocksDBLibraryName("osx");
			libFiles = Map.of(rocksDBLib, getLibraryFile("lib", rocksDBLib, "dylib"));
		} else if (Platform.IS_LINUX && Platform.IS_64_BIT) {
			String rocksDBLib = getRocksDBLibraryName("linux64");
			libFiles = Map.of(rocksDBLib, getLibraryFile("lib", rocksDBLib, "so"));
		} else {
			throw new UnsupportedOperationException("Unsupported Operating System or Processor Architecture");
		}
		SHARED_LIB_PATH = initSharedLibPath(libFiles.values());
		LIBRARY_NAMES = libFiles.keySet();
	}

	static <T> T loadLibrary(Class<T> libClass) {
		LibraryLoader<T> loader = LibraryLoader.create(libClass)
				.search(SHARED_LIB_PATH);
		for (String lib: LIBRARY_NAMES) {
			loader = loader.library(lib);
		}
		// failImmediately makes a missing library throw here rather than at the first native call.
		return loader.failImmediately().load();
	}

	private static String getRocksDBLibraryName(String osName){
		return String.format("rocksdb-%s-%s", ROCKSDB_VERSION, osName);
	}

	private static String getLibraryFile(String libPrefix, String libName, String libExtension) {
		return String.format("%s%s.%s", libPrefix, libName, libExtension);
	}

	private static String initSharedLibPath(Collection<String> libFiles) {
		try {
			String libPathProperty = System.getProperty(LIB_PATH_DIR_PROPERTY_NAME);
			// The system property jnr-rocksdb.lib.path.dir names an existing directory to extract
			// into; without it, a fresh temporary directory is created each time the class
			// initializes.
			Path libPathDir = libPathProperty != null
					? Path.of(libPathProperty)
					: Files.createTempDirectory("jnr-rocksdb");
			if (!Files.isDirectory(libPathDir)) {
				throw new IOException(String.format("Invalid %s library path - not a directory", "jnr-rocksdb"));
			}

			for (String libFileName: libFiles) {
				try (InputStream libInput = RocksDBLoader.class.getResourceAsStream(libFileName)) {
					if (libInput == null) {
						throw new IOException("Could not find library file as resource");
					}
					Path libPathFile = libPathDir.resolve(libFileName);
					// REPLACE_EXISTING lets extraction overwrite a file left in a reused
					// directory.
					Files.copy(libInput, libPathFile, StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new IOException(String.format("Could not extract library file '%s' to library path directory", libFileName), e);
				}
			}

			return libPathDir.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
