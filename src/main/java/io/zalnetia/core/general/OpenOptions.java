package io.zalnetia.core.general;

/**
 * How a file is opened: whether the open may create the file and whether it is for reading only.
 */
public record OpenOptions(boolean create, boolean readOnly) {
}
