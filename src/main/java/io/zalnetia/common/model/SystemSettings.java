/*
 * Carries system settings and state: memory, thread and log limits, the current log size, restart
 * flags, proxy host, port and user, and data-sync tuning. It converts to and from JSON through
 * SystemSettingsConverter. printInfo renders the general and proxy rows into a TextTable, and
 * printSyncInfo renders the data-sync pair. There is no proxy password field, so none reaches JSON
 * or the table.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class SystemSettings {

    private Long maxMemory;

    private Integer dataParallelThreads;

    private String proxyHost;

    private String proxyPort;

    private String proxyUser;

    /**
     * restartRequired and restartAvailable are primitives, so they default to false when absent
     * from JSON.
     */
    private boolean restartRequired;

    private boolean restartAvailable;

    private Long logMaxSize;

    private Long logCurrentSize;

    /**
     * The data-sync values are primitive ints, so they are 0 when missing from JSON, and the
     * converter always writes them.
     */
    private int dataSyncReadBufferSize;

    private int dataSyncActionWorkers;

    public SystemSettings(Long maxMemory, Integer dataParallelThreads, String proxyHost, String proxyPort, String proxyUser, boolean restartRequired, boolean restartAvailable, Long logMaxSize, Long logCurrentSize, int dataSyncReadBufferSize, int dataSyncActionWorkers) {
        this.maxMemory = maxMemory;
        this.dataParallelThreads = dataParallelThreads;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.restartRequired = restartRequired;
        this.restartAvailable = restartAvailable;
        this.logMaxSize = logMaxSize;
        this.logCurrentSize = logCurrentSize;
        this.dataSyncReadBufferSize = dataSyncReadBufferSize;
        this.dataSyncActionWorkers = dataSyncActionWorkers;
    }

    /**
     * Reference fields missing from the JSON stay null; primitive fields keep their defaults.
     */
    public SystemSettings(JsonObject entries) {
        SystemSettingsConverter.fromEntries(entries, this);
    }

    public JsonObject toJson() {
        var entries = new JsonObject();
        SystemSettingsConverter.toJsonObject(this, entries);
        return entries;
    }

    /**
     * Builds the full JSON and then removes the two dataSync keys, which the converter always
     * writes. The result keeps every other key the converter produced.
     */
    public JsonObject toJsonWithoutFileSync() {
        var entries = new JsonObject();
        SystemSettingsConverter.toJsonObject(this, entries);
        entries.remove("dataSyncActionWorkers");
        entries.remove("dataSyncReadBufferSize");
        return entries;
    }

    public Long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(Long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public Integer getDataParallelThreads() {
        return dataParallelThreads;
    }

    public void setDataParallelThreads(Integer dataParallelThreads) {
        this.dataParallelThreads = dataParallelThreads;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public boolean isRestartAvailable() {
        return restartAvailable;
    }

    public void setRestartAvailable(boolean restartAvailable) {
        this.restartAvailable = restartAvailable;
    }

    public Long getLogMaxSize() {
        return logMaxSize;
    }

    public void setLogMaxSize(Long logMaxSize) {
        this.logMaxSize = logMaxSize;
    }

    public Long getLogCurrentSize() {
        return logCurrentSize;
    }

    public void setLogCurrentSize(Long logCurrentSize) {
        this.logCurrentSize = logCurrentSize;
    }

    public int getDataSyncReadBufferSize() {
        return dataSyncReadBufferSize;
    }

    public void setDataSyncReadBufferSize(int dataSyncReadBufferSize) {
        this.dataSyncReadBufferSize = dataSyncReadBufferSize;
    }

    public int getDataSyncActionWorkers() {
        return dataSyncActionWorkers;
    }

    public void setDataSyncActionWorkers(int dataSyncActionWorkers) {
        this.dataSyncActionWorkers = dataSyncActionWorkers;
    }

    public void printInfo(TextTable table) {
        // A proxy counts as used only if the host is non-null and non-empty; an empty string shows
        // as disabled.
        var usesProxy = proxyHost != null && !proxyHost.isEmpty();
        // The user row is shown only when the user is non-empty, and only inside the proxy branch
        // below.
        var usesProxyAuth = proxyUser != null && !proxyUser.isEmpty();

        table.addCell("Proxy status").addCell(usesProxy ? "enabled" : "disabled");
        // The host and port rows, and the optional user row, appear only when a proxy is used.
        if (usesProxy) {
            table.addCell("Proxy Host").addCell(proxyHost);
            table.addCell("Proxy Port").addCell(proxyPort);

            if (usesProxyAuth) {
                table.addCell("Proxy user").addCell(proxyUser);
            }
            // endRow is called once, at the end of the proxy block, and only in that branch.
            table.endRow();
        }

        // Maximum memory and both log rows go through ByteSizes.formatBytes, while the thread
        // count goes through addIntCell.
        table.addCell("Maximum system memory").addCell(ByteSizes.formatBytes(maxMemory));
        table.addCell("Data parallel threads").addIntCell(dataParallelThreads);
        table.addCell("Maximum log size").addCell(ByteSizes.formatBytes(logMaxSize));
        table.addCell("Logs on disk").addCell(ByteSizes.formatBytes(logCurrentSize));
        table.addCell("Restart required").addBooleanCell(restartRequired);
    }

    /**
     * Prints only the two data-sync values, workers first and then buffer size; printInfo leaves
     * these out.
     */
    public void printSyncInfo(TextTable table) {
        table.addCell("Data sync action workers").addIntCell(dataSyncActionWorkers);
        table.addCell("Data sync read buffer size").addIntCell(dataSyncReadBufferSize);
    }
}
