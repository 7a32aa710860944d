/*
 * Subclass of CloudConfigInfo that adds no fields or methods.
 */
package io.zalnetia.client.model;

public class ExtendedModel extends CloudConfigInfo {
}
