/*
 * Carries six byte counters for a volume's transfers: throughput, bandwidth use and queued bytes,
 * each for download and upload. They are serialized through TransferStatsConverter and printed as
 * a label/value table. Speeds are plain longs and only gain their per-second meaning in toString,
 * which appends "/s". Queue sizes are shown as byte amounts.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class TransferStats {
    /**
     * Download throughput.
     */
    private long downloadZalnetiaSpeed;

    /**
     * Upload throughput.
     */
    private long uploadZalnetiaSpeed;

    /**
     * Download bandwidth usage.
     */
    private long downloadBandwidthSpeed;

    /**
     * Upload bandwidth usage.
     */
    private long uploadBandwidthSpeed;

    /**
     * Download queue size in bytes.
     */
    private long downloadQueueSize;

    /**
     * Upload queue size in bytes.
     */
    private long uploadQueueSize;

    /**
     * Arguments follow the field order: the two throughput values, then the two bandwidth values,
     * then the two queue sizes, with download first in each pair.
     */
    public TransferStats(long downloadZalnetiaSpeed, long uploadZalnetiaSpeed,
                         long downloadBandwidthSpeed, long uploadBandwidthSpeed, long downloadQueueSize,
                         long uploadQueueSize) {
        this.downloadZalnetiaSpeed = downloadZalnetiaSpeed;
        this.uploadZalnetiaSpeed = uploadZalnetiaSpeed;
        this.downloadBandwidthSpeed = downloadBandwidthSpeed;
        this.uploadBandwidthSpeed = uploadBandwidthSpeed;
        this.downloadQueueSize = downloadQueueSize;
        this.uploadQueueSize = uploadQueueSize;
    }

    /**
     * Keys absent from the JSON or holding non-numeric values leave the matching counter at its
     * default of 0.
     */
    public TransferStats(JsonObject json) {
        TransferStatsConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        TransferStatsConverter.writeJson(this, json);
        return json;
    }

    public long getDownloadZalnetiaSpeed() {
        return downloadZalnetiaSpeed;
    }

    public void setDownloadZalnetiaSpeed(long downloadZalnetiaSpeed) {
        this.downloadZalnetiaSpeed = downloadZalnetiaSpeed;
    }

    public long getUploadZalnetiaSpeed() {
        return uploadZalnetiaSpeed;
    }

    public void setUploadZalnetiaSpeed(long uploadZalnetiaSpeed) {
        this.uploadZalnetiaSpeed = uploadZalnetiaSpeed;
    }

    public long getDownloadBandwidthSpeed() {
        return downloadBandwidthSpeed;
    }

    public void setDownloadBandwidthSpeed(long downloadBandwidthSpeed) {
        this.downloadBandwidthSpeed = downloadBandwidthSpeed;
    }

    public long getUploadBandwidthSpeed() {
        return uploadBandwidthSpeed;
    }

    public void setUploadBandwidthSpeed(long uploadBandwidthSpeed) {
        this.uploadBandwidthSpeed = uploadBandwidthSpeed;
    }

    public long getDownloadQueueSize() {
        return downloadQueueSize;
    }

    public void setDownloadQueueSize(long downloadQueueSize) {
        this.downloadQueueSize = downloadQueueSize;
    }

    public long getUploadQueueSize() {
        return uploadQueueSize;
    }

    public void setUploadQueueSize(long uploadQueueSize) {
        this.uploadQueueSize = uploadQueueSize;
    }

    /**
     * Emits one label cell and then one value cell for each counter: six pairs in the order
     * throughput, bandwidth, queue, with download before upload in each. ByteSizes.formatBytes
     * renders each amount, and speed rows gain a "/s" suffix.
     */
    @Override
    public String toString() {
        // Created with 2 so the label and value cells pair up.
        TextTable table = new TextTable(2);
        table.addCell("Download throughput").addCell(ByteSizes.formatBytes(downloadZalnetiaSpeed) + "/s");
        table.addCell("Upload throughput").addCell(ByteSizes.formatBytes(uploadZalnetiaSpeed) + "/s");
        table
                .addCell("Download bandwidth usage")
                .addCell(ByteSizes.formatBytes(downloadBandwidthSpeed) + "/s");
        table
                .addCell("Upload bandwidth usage")
                .addCell(ByteSizes.formatBytes(uploadBandwidthSpeed) + "/s");
        // Queue sizes are amounts, not rates, so no "/s" suffix is added here.
        table.addCell("Download queue size").addCell(ByteSizes.formatBytes(downloadQueueSize));
        table.addCell("Upload queue size").addCell(ByteSizes.formatBytes(uploadQueueSize));

        return table.toString();
    }
}
