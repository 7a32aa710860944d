/*
 * Joins Guava's AbstractIterator with CloseableIterator; subclasses supply computeNext and close.
 */
package io.zalnetia.common.util.structs;

import com.google.common.collect.AbstractIterator;

public abstract class AbstractCloseableIterator<T> extends AbstractIterator<T>
    implements CloseableIterator<T> {}
