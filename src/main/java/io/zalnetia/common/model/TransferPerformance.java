/*
 * Holds throughput, utilisation and bottleneck figures for one transfer direction, as kept in
 * JobRun's read and write performance. JSON conversion goes through TransferPerformanceConverter.
 * toString renders the figures as a two-column table, formatting byte amounts, rates and fractions
 * as percentages, and shows the credit rows only when credit limits are present.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class TransferPerformance {
    /**
     * A byte rate per second: toString passes it to formatBytes and appends "/s".
     */
    private double copyThroughput;

    private double peakCopyThroughput;

    private double filesPerSecond;

    private double bytesPerFile;

    /**
     * The three utilisation fields are fractions printed as percentages, so 0.5 appears as "50%".
     */
    private double pureReadUtil;

    private double creditWaitUtil;

    private double writeUtil;

    /**
     * May be null, in which case toString prints "-".
     */
    private FeBottleneckKind bottleneck;

    /**
     * May be null, and then the credit wait and observed credits rows are omitted.
     */
    private CreditLimits credits;

    public TransferPerformance(double copyThroughput, double peakCopyThroughput, double filesPerSecond, double bytesPerFile, double pureReadUtil, double creditWaitUtil, double writeUtil, FeBottleneckKind bottleneck, CreditLimits credits) {
        this.copyThroughput = copyThroughput;
        this.peakCopyThroughput = peakCopyThroughput;
        this.filesPerSecond = filesPerSecond;
        this.bytesPerFile = bytesPerFile;
        this.pureReadUtil = pureReadUtil;
        this.creditWaitUtil = creditWaitUtil;
        this.writeUtil = writeUtil;
        this.bottleneck = bottleneck;
        this.credits = credits;
    }

    /**
     * Numeric fields missing from the JSON stay 0.0, and bottleneck and credits stay null.
     */
    public TransferPerformance(JsonObject json) {
        TransferPerformanceConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        TransferPerformanceConverter.populateJson(this, json);
        return json;
    }

    public double getCopyThroughput() {
        return copyThroughput;
    }

    public void setCopyThroughput(double copyThroughput) {
        this.copyThroughput = copyThroughput;
    }

    public double getPeakCopyThroughput() {
        return peakCopyThroughput;
    }

    public void setPeakCopyThroughput(double peakCopyThroughput) {
        this.peakCopyThroughput = peakCopyThroughput;
    }

    public double getFilesPerSecond() {
        return filesPerSecond;
    }

    public void setFilesPerSecond(double filesPerSecond) {
        this.filesPerSecond = filesPerSecond;
    }

    public double getBytesPerFile() {
        return bytesPerFile;
    }

    public void setBytesPerFile(double bytesPerFile) {
        this.bytesPerFile = bytesPerFile;
    }

    public double getPureReadUtil() {
        return pureReadUtil;
    }

    public void setPureReadUtil(double pureReadUtil) {
        this.pureReadUtil = pureReadUtil;
    }

    public double getCreditWaitUtil() {
        return creditWaitUtil;
    }

    public void setCreditWaitUtil(double creditWaitUtil) {
        this.creditWaitUtil = creditWaitUtil;
    }

    public double getWriteUtil() {
        return writeUtil;
    }

    public void setWriteUtil(double writeUtil) {
        this.writeUtil = writeUtil;
    }

    public FeBottleneckKind getBottleneck() {
        return bottleneck;
    }

    public void setBottleneck(FeBottleneckKind bottleneck) {
        this.bottleneck = bottleneck;
    }

    public CreditLimits getCredits() {
        return credits;
    }

    public void setCredits(CreditLimits credits) {
        this.credits = credits;
    }

    @Override
    public String toString() {
        TextTable table = new TextTable(2);
        // Header row, ended explicitly before the label and value rows that follow.
        table.addCell("Performance").addCell("Value").endRow();
        // The cast to long truncates the fraction before formatting, so 1536.9 bytes per second is
        // formatted as 1536 bytes.
        table.addCell("Copy throughput").addCell(ByteSizes.formatBytes((long) copyThroughput) + "/s");
        table.addCell("Peak throughput").addCell(ByteSizes.formatBytes((long) peakCopyThroughput) + "/s");
        // Rounded to one decimal place, so 12.36 prints as "12.4".
        table.addCell("Files/s").addCell(String.format("%.1f", filesPerSecond));
        table.addCell("Avg file").addCell(ByteSizes.formatBytes((long) bytesPerFile));
        table.addCell("Read util").addCell(formatPercent(pureReadUtil));
        table.addCell("Write util").addCell(formatPercent(writeUtil));
        // creditWaitUtil is a primitive and always holds a value, but it is only displayed
        // together with the credit limits.
        if (credits != null) {
            table.addCell("Credit wait").addCell(formatPercent(creditWaitUtil));
            // The "%.0f" format rounds the observed minimum to a whole number with no decimal
            // point.
            table.addCell("Credits (observed)").addCell(String.format("%.0f", credits.getMinObservedCredits()));
        }
        table.addCell("Bottleneck").addCell(bottleneck != null ? bottleneck.toDescription() : "-");

        return table.toString();
    }

    /**
     * Multiplies the fraction by 100 and rounds half up with no decimals, so 0.456 gives "46%" and
     * 1.25 gives "125%"; values above 1 are not capped.
     */
    private static String formatPercent(double value) {
        return String.format("%.0f%%", value * 100);
    }
}
