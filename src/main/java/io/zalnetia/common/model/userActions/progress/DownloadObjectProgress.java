/*
 * Records the progress of downloading an object: bytes done out of a total, optionally files done
 * out of a total, a target string, and an optional error. JSON reading and writing are delegated
 * to ProgressInfoConverter. toString builds a text table with a percentage and a "done / total"
 * pair for bytes, and adds a file-count row only when showFileProgress is set.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;

import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public class DownloadObjectProgress extends UserActionProgress {
    /**
     * Controls only whether toString adds the file-count row. The file counters are stored either
     * way.
     */
    private boolean showFileProgress;

    private long bytesDone;
    private long totalBytes;

    private String error;

    private String target;
    private long filesDone;
    private long totalFiles;


    public DownloadObjectProgress(String id, Instant startTime, boolean showFileProgress,
                                  long bytesDone, long totalBytes, String error, String target,
                                  long filesDone, long totalFiles) {
        super(FeUserActionProgressType.DOWNLOAD_OBJECT, id, startTime);
        this.showFileProgress = showFileProgress;
        this.bytesDone = bytesDone;
        this.totalBytes = totalBytes;
        this.error = error;
        this.target = target;
        this.filesDone = filesDone;
        this.totalFiles = totalFiles;
    }

    /**
     * The base constructor reads the shared fields first, then ProgressInfoConverter fills this
     * object from the same JSON.
     */
    public DownloadObjectProgress(JsonObject json) {
        super(json);
        ProgressInfoConverter.readEntries(json, this);
    }

    /**
     * Uses ProgressInfoConverter rather than a converter named after this class, so JSON
     * conversion follows whatever that converter reads and writes.
     */
    @Override
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        ProgressInfoConverter.writeJson(this, obj);
        return obj;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String describe() {
        return "In progress";
    }

    public boolean isShowFileProgress() {
        return showFileProgress;
    }

    public void setShowFileProgress(boolean showFileProgress) {
        this.showFileProgress = showFileProgress;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public long getFilesDone() {
        return filesDone;
    }

    public void setFilesDone(long filesDone) {
        this.filesDone = filesDone;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(long totalFiles) {
        this.totalFiles = totalFiles;
    }

    @Override
    public String toString() {
        TextTable table = new TextTable(2);
        // For 512 of 2048 bytes this shows "25.00% (x / y)", with x and y from ByteSizes. "%%"
        // prints a literal percent sign.
        table.addCell("Progress").addCell("%.2f%% (%s)".formatted(
            percentOf(bytesDone, totalBytes),
            joinProgress(formatBytes(bytesDone), formatBytes(totalBytes))
        ));
        // The file row uses plain counts, for example "3 / 10".
        if (showFileProgress) {
            table.addCell("Progress (files)").addCell(joinProgress(formatCount(filesDone),
                formatCount(totalFiles)));
        }
        // The error row is added only when an error text is set.
        if (error != null) {
            table.addCell("Error").addCell(error);
        }
        return table.toString();
    }

    private static double percentOf(long done, long total) {
        // A zero total returns 0 instead of dividing, which in double arithmetic would give NaN
        // for 0/0 or Infinity otherwise.
        if (total == 0) {
            return 0;
        }
        // Casting both sides to double keeps the fraction. Integer division would turn 512/2048
        // into 0 instead of 0.25, giving 25.0 after scaling.
        return 100.0 * ((double) done / (double) total);
    }

    private static String joinProgress(String done, String total) {
        return "%s / %s".formatted(done, total);
    }

    private static String formatBytes(long bytes) {
        // Routed through ByteSizes so both sides of the "done / total" pair use the same units
        // format.
        return ByteSizes.formatBytes(bytes);
    }

    private static String formatCount(long count) {
        return String.valueOf(count);
    }
}
