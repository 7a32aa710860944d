package io.zalnetia.common.model;

/**
 * Marker interface.
 */
interface ModelMarker {
}
