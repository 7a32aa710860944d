/*
 * Holds an account's identity fields, client details such as app version and platform, and
 * connection and lock flags as a mutable Vert.x data object. JSON mapping goes through
 * UserAccountConverter, which uses the keys isConnected and isSessionLocked for the two primitive
 * flags. toString lays out a subset of the fields as a two-column TextTable.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class UserAccount {

    private String email;

    private String firstName;

    private String lastName;

    /**
     * Boxed rather than primitive so that it can be unset; the converter writes it only when it is
     * non-null.
     */
    private Boolean volumeMounted;

    private String mountPointName;

    /**
     * Read and written as a nested object through Rebrand's own JSON constructor and toJson.
     */
    private Rebrand whiteLabel;

    private String appVersion;

    private FePlatformType platform;

    /**
     * Optional: toString shows it only when it is non-null, and the converter builds it from a
     * nested JSON object.
     */
    private FeMigrationStatus migrationInfo;

    /**
     * Primitive, so it is false when the isConnected key is absent from the JSON.
     */
    private boolean connected;

    private boolean sessionLocked;

    /**
     * Arguments are stored as given, with no null checks or copies.
     */
    public UserAccount(
        String email,
        String firstName,
        String lastName,
        Boolean volumeMounted,
        String mountPointName,
        Rebrand whiteLabel,
        String appVersion,
        FePlatformType platform,
        FeMigrationStatus migrationInfo,
        boolean connected,
        boolean sessionLocked
    ) {

        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.volumeMounted = volumeMounted;
        this.mountPointName = mountPointName;
        this.whiteLabel = whiteLabel;
        this.appVersion = appVersion;
        this.platform = platform;
        this.migrationInfo = migrationInfo;
        this.connected = connected;
        this.sessionLocked = sessionLocked;
    }

    /**
     * Any key that is missing or has the wrong type leaves its field at the Java default: null for
     * objects and false for the two primitive flags.
     */
    public UserAccount(JsonObject json) {
        UserAccountConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        UserAccountConverter.toJson(this, json);
        return json;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Boolean getVolumeMounted() {
        return volumeMounted;
    }

    public void setVolumeMounted(Boolean volumeMounted) {
        this.volumeMounted = volumeMounted;
    }

    public String getMountPointName() {
        return mountPointName;
    }

    public void setMountPointName(String mountPointName) {
        this.mountPointName = mountPointName;
    }

    public Rebrand getWhiteLabel() {
        return whiteLabel;
    }

    public void setWhiteLabel(Rebrand whiteLabel) {
        this.whiteLabel = whiteLabel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public FePlatformType getPlatform() {
        return platform;
    }

    public void setPlatform(FePlatformType platform) {
        this.platform = platform;
    }

    public FeMigrationStatus getMigrationInfo() {
        return migrationInfo;
    }

    public void setMigrationInfo(FeMigrationStatus migrationInfo) {
        this.migrationInfo = migrationInfo;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isSessionLocked() {
        return sessionLocked;
    }

    public void setSessionLocked(boolean sessionLocked) {
        this.sessionLocked = sessionLocked;
    }

    /**
     * Cells fill the two-column table left to right, so each label is followed by its value.
     * Volume mount, mount point name and white label are left out of the output.
     */
    @Override
    public String toString() {

        TextTable table = new TextTable(2);
        table.addCell("Email").addCell(this.email);
        table.addCell("First Name").addCell(this.firstName);
        table.addCell("Last Name").addCell(this.lastName);
        table.addCell("App Version").addCell(this.appVersion);
        // platform must be non-null here, so an account read from JSON without a platform key
        // throws on toString.
        table.addCell("Platform").addCell(this.platform.getValue());
        // connected is shown as "ok" or "disconnected" rather than as a boolean cell.
        table.addCell("Network Status").addCell(this.connected ? "ok" : "disconnected");
        table.addCell("Locked").addBooleanCell(this.sessionLocked);
        if (this.migrationInfo != null) {
            table.addCell("Migration Info").addCell(this.migrationInfo.toString());
        }
        return table.toString();
    }
}
