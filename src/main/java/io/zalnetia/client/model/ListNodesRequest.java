/*
 * Request type that adds nothing to CloudConfigInfo and carries exactly its inherited fields.
 */
package io.zalnetia.client.model;

public class ListNodesRequest extends CloudConfigInfo {
}
