/*
 * Joins the cloud-node and volume usage sinks into one write-side type.
 */
package io.zalnetia;

public interface AnalyticsFacade extends CloudNodeUsageSink, VolumeUsageSink {

}
