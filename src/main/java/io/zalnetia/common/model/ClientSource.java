/*
 * Describes a client source record, made of a URI, a source, a client bus and a creation instant.
 * It converts to and from JSON through ClientSourceConverter, which carries the instant as an
 * ISO-8601 string. appendRow renders the same record as one row of a TextTable for display.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true)
public class ClientSource {
    private String uri;
    private String source;
    private String clientBus;
    private Instant creationDate;

    public ClientSource(String uri, String source, String clientBus, Instant creationDate) {
        this.uri = uri;
        this.source = source;
        this.clientBus = clientBus;
        this.creationDate = creationDate;
    }

    public ClientSource(JsonObject json) {
        ClientSourceConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        ClientSourceConverter.writeJson(this, json);
        return json;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getClientBus() {
        return clientBus;
    }

    public void setClientBus(String clientBus) {
        this.clientBus = clientBus;
    }

    public Instant getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Instant creationDate) {
        this.creationDate = creationDate;
    }

    public void appendRow(TextTable t) {
        // creationDate must be set before calling, because a null value makes toEpochMilli throw
        // NullPointerException. Cells are added in the order uri, source, clientBus, date, so a
        // table meant for these rows needs its columns in that order.
        String creationDateFormatted = LocalTimeUtil.formatEpochMillis(this.creationDate.toEpochMilli());
        t.addCell(this.uri)
                .addCell(this.source)
                .addCell(this.clientBus)
                .addCell(creationDateFormatted);
    }
}
