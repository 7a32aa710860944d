/*
 * Type that adds nothing to CloudConfigInfo and holds only inherited fields.
 */
package io.zalnetia.client.model;

public class PrivateCloudNode extends CloudConfigInfo {
}
