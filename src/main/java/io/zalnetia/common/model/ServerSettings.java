/*
 * Holds server settings: memory, thread count, log size, file-sync tuning and proxy connection
 * details, including a password. Every field is a boxed or reference type and may be null. One
 * constructor fills every field, one fills only the non-proxy values and one fills only the proxy
 * values, leaving the rest null. The JSON constructor and toJson go through
 * ServerSettingsConverter, which writes only non-null fields.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ServerSettings {

    /**
     * All fields are boxed so that each can be null; null fields are dropped when the object is
     * converted to JSON.
     */
    private Long maxMemory;

    private Integer dataParallelThreads;

    private String proxyHost;

    /**
     * The port is kept as a String, not a number, and passes through JSON without being parsed.
     */
    private String proxyPort;

    private String proxyUser;

    private String proxyPassword;

    private Long logMaxSize;

    private Integer fileSyncReadBufferSize;

    private Integer fileSyncActionWorkers;

    public ServerSettings(Long maxMemory, Integer dataParallelThreads, String proxyHost, String proxyPort, String proxyUser, String proxyPassword, Long logMaxSize, Integer fileSyncReadBufferSize, Integer fileSyncActionWorkers) {
        this.maxMemory = maxMemory;
        this.dataParallelThreads = dataParallelThreads;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.logMaxSize = logMaxSize;
        this.fileSyncReadBufferSize = fileSyncReadBufferSize;
        this.fileSyncActionWorkers = fileSyncActionWorkers;
    }

    /**
     * Sets the proxy fields to null, so JSON output from such an object carries no proxy keys.
     */
    public ServerSettings(Long maxMemory, Integer dataParallelThreads, Long logMaxSize, Integer fileSyncReadBufferSize, Integer fileSyncActionWorkers) {
        this.maxMemory = maxMemory;
        this.dataParallelThreads = dataParallelThreads;
        this.proxyHost = null;
        this.proxyPort = null;
        this.proxyUser = null;
        this.proxyPassword = null;
        this.logMaxSize = logMaxSize;
        this.fileSyncReadBufferSize = fileSyncReadBufferSize;
        this.fileSyncActionWorkers = fileSyncActionWorkers;
    }

    /**
     * Sets only the proxy details; the numeric settings stay null and are left out of JSON.
     */
    public ServerSettings(String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {
        this.maxMemory = null;
        this.dataParallelThreads = null;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.logMaxSize = null;
        this.fileSyncReadBufferSize = null;
        this.fileSyncActionWorkers = null;
    }

    /**
     * Fields that are missing from the JSON, or that have a value of the wrong type, stay null.
     */
    public ServerSettings(JsonObject entries) {
        ServerSettingsConverter.fromEntries(entries, this);
    }

    /**
     * Writes every non-null field, proxyPassword included.
     */
    public JsonObject toJson() {
        var entries = new JsonObject();
        ServerSettingsConverter.toJsonObject(this, entries);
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

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public Long getLogMaxSize() {
        return logMaxSize;
    }

    public void setLogMaxSize(Long logMaxSize) {
        this.logMaxSize = logMaxSize;
    }

    public Integer getFileSyncReadBufferSize() {
        return fileSyncReadBufferSize;
    }

    public void setFileSyncReadBufferSize(Integer fileSyncReadBufferSize) {
        this.fileSyncReadBufferSize = fileSyncReadBufferSize;
    }

    public Integer getFileSyncActionWorkers() {
        return fileSyncActionWorkers;
    }

    public void setFileSyncActionWorkers(Integer fileSyncActionWorkers) {
        this.fileSyncActionWorkers = fileSyncActionWorkers;
    }
}
