/*
 * Supplier whose get may throw the checked exception type X.
 */
package io.zalnetia.common.util.structs;

@FunctionalInterface
public interface ThrowingSupplier<T, X extends Exception> {
  T get() throws X;
}
