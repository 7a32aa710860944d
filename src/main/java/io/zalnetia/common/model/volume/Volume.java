/*
 * Models a storage volume and its settings, and turns it into JSON and into readable text. Plain
 * fields go through VolumeConverter in both directions. The node list is read separately in the
 * JSON constructor, which picks a concrete node class from each element's "type" string. The
 * describe helpers derive percentages, latency and status text from usage, nodes and state.
 * appendTo and toString arrange those results into TextTable rows, and toString renders several
 * titled sections into one string. The text methods assume that usage, template, state and the
 * other settings they read are set.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.BucketFeatures;
import io.zalnetia.common.model.CloudNode;
import io.zalnetia.common.model.FeOnPremNode;
import io.zalnetia.common.model.ImmutabilitySettings;
import io.zalnetia.common.model.PrivateCloudNode;
import io.zalnetia.common.model.PublicCloudNode;
import io.zalnetia.common.model.TrashRetentionPolicy;
import io.zalnetia.common.model.VersionsInfo;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;

import jnr.posix.util.Platform;

/**
 * Represents a VAULT -- a unit of storage.
 */
@DataObject(generateConverter = true, publicConverter = false)
public class Volume {

    private String id;

    private String name;

    private Dispersion dispersion;

    private Label template;

    private int minStorageDuration;

    private List<InterfaceConfig> interfaces;

    private VolumeUsage usage;

    /**
     * VolumeConverter does not read this field. The JSON constructor fills it, building the
     * concrete node type for each entry.
     */
    private List<VolumeNode> nodes;

    private TrashRetentionPolicy trashConf;

    private VersionsInfo versioningConf;

    private ImmutabilitySettings immutabilityConf;

    private BucketFeatures s3Conf;

    /**
     * describeStatus switches on this value, so it must be set before any status or text output is
     * requested.
     */
    private FeVolumeState state;

    private boolean isMountAsDrive;

    private String driveName;

    private boolean isCustomMounting;

    private String mountPoint;

    /**
     * Shown only for the MOUNTED state, where it chooses between the accessible and inaccessible
     * wording.
     */
    private boolean isAccessible;

    /**
     * Read from and written to JSON as an array of schedule objects. Nothing else in this class
     * reads it.
     */
    private List<WeekDaySchedule> airGapScheduleList;

    /**
     * Its pretty string is appended in parentheses to the MOUNTED status text.
     */
    private FeVolumeAccessibilityType accessibilityType;

    private boolean bypassFsAccess;

    private boolean useDefaultFsMountPoint;

    /**
     * Stores every argument as given, including the list references, so later changes the caller
     * makes to those lists show through this volume.
     */
    public Volume(String id, String name,
                  Dispersion dispersion,
                  Label template,
                  int minStorageDuration,
                  List<InterfaceConfig> interfaces,
                  VolumeUsage usage,
                  List<VolumeNode> nodes,
                  TrashRetentionPolicy trashConf,
                  VersionsInfo versioningConf,
                  ImmutabilitySettings immutabilityConf,
                  BucketFeatures s3Conf,
                  FeVolumeState state,
                  boolean isMountAsDrive,
                  String driveName,
                  boolean isCustomMounting,
                  String mountPoint,
                  boolean isAccessible,
                  List<WeekDaySchedule> airGapScheduleList,
                  FeVolumeAccessibilityType accessibilityType,
                  boolean bypassFsAccess,
                  boolean useDefaultFsMountPoint) {
        this.id = id;
        this.name = name;
        this.dispersion = dispersion;
        this.template = template;
        this.minStorageDuration = minStorageDuration;
        this.interfaces = interfaces;
        this.usage = usage;
        this.nodes = nodes;
        this.trashConf = trashConf;
        this.versioningConf = versioningConf;
        this.immutabilityConf = immutabilityConf;
        this.s3Conf = s3Conf;
        this.state = state;
        this.isMountAsDrive = isMountAsDrive;
        this.driveName = driveName;
        this.isCustomMounting = isCustomMounting;
        this.mountPoint = mountPoint;
        this.isAccessible = isAccessible;
        this.airGapScheduleList = airGapScheduleList;
        this.accessibilityType = accessibilityType;
        this.bypassFsAccess = bypassFsAccess;
        this.useDefaultFsMountPoint = useDefaultFsMountPoint;
    }

    /**
     * Lets VolumeConverter fill every field it knows first, then builds the node list itself,
     * because the converter has no case for "nodes".
     */
    public Volume(JsonObject json) {
        VolumeConverter.readEntries(json, this);

        final JsonArray nodesArray = json.getJsonArray("nodes");
        // When "nodes" is absent the field stays null, but toString and describeTimeToFirstByte
        // need it non-null.
        if (nodesArray != null) {
            // A fresh list replaces any earlier value and keeps the elements in array order.
            nodes = new LinkedList<>();
            nodesArray.forEach(nodeObj -> {
                // Each element must be a JSON object. Any other element makes this cast throw
                // ClassCastException.
                final JsonObject node = (JsonObject) nodeObj;
                final FeVolumeNodeType nodeType = FeVolumeNodeType.fromValue(node.getString("type"));
                // Elements for which fromValue yields null, or whose type the switch does not
                // list, are dropped, so the list can be shorter than the array.
                if (nodeType != null) {
                    switch (nodeType) {
                        case ZALNETIA:
                            nodes.add(new CloudNode(node));
                            break;
                        case ON_PREM:
                            nodes.add(new FeOnPremNode(node));
                            break;
                        case PUBLIC_CLOUD:
                            nodes.add(new PublicCloudNode(node));
                            break;
                        case PRIVATE_CLOUD:
                            nodes.add(new PrivateCloudNode(node));
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        VolumeConverter.writeJson(this, json);
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Dispersion getDispersion() {
        return dispersion;
    }

    public void setDispersion(Dispersion dispersion) {
        this.dispersion = dispersion;
    }

    public Label getTemplate() {
        return template;
    }

    public void setTemplate(Label template) {
        this.template = template;
    }

    public int getMinStorageDuration() {
        return minStorageDuration;
    }

    public void setMinStorageDuration(int minStorageDuration) {
        this.minStorageDuration = minStorageDuration;
    }

    public List<InterfaceConfig> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<InterfaceConfig> interfaces) {
        this.interfaces = interfaces;
    }

    public VolumeUsage getUsage() {
        return usage;
    }

    public void setUsage(VolumeUsage usage) {
        this.usage = usage;
    }

    public List<VolumeNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<VolumeNode> nodes) {
        this.nodes = nodes;
    }

    public TrashRetentionPolicy getTrashConf() {
        return trashConf;
    }

    public void setTrashConf(TrashRetentionPolicy trashConf) {
        this.trashConf = trashConf;
    }

    public VersionsInfo getVersioningConf() {
        return versioningConf;
    }

    public void setVersioningConf(VersionsInfo versioningConf) {
        this.versioningConf = versioningConf;
    }

    public ImmutabilitySettings getImmutabilityConf() {
        return immutabilityConf;
    }

    public void setImmutabilityConf(ImmutabilitySettings immutabilityConf) {
        this.immutabilityConf = immutabilityConf;
    }

    public BucketFeatures getS3Conf() {
        return s3Conf;
    }

    public void setS3Conf(BucketFeatures s3Conf) {
        this.s3Conf = s3Conf;
    }

    public FeVolumeState getState() {
        return state;
    }

    public void setState(FeVolumeState state) {
        this.state = state;
    }

    public boolean isMountAsDrive() {
        return isMountAsDrive;
    }

    public void setMountAsDrive(boolean isMountAsDrive) {
        this.isMountAsDrive = isMountAsDrive;
    }

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public boolean isCustomMounting() {
        return isCustomMounting;
    }

    public void setCustomMounting(boolean isCustomMounting) {
        this.isCustomMounting = isCustomMounting;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public List<WeekDaySchedule> getAirGapScheduleList() {
        return airGapScheduleList;
    }

    public void setAirGapScheduleList(List<WeekDaySchedule> airGapScheduleList) {
        this.airGapScheduleList = airGapScheduleList;
    }

    public FeVolumeAccessibilityType getAccessibilityType() {
        return accessibilityType;
    }

    public void setAccessibilityType(FeVolumeAccessibilityType accessibilityType) {
        this.accessibilityType = accessibilityType;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public void setAccessible(boolean accessible) {
        isAccessible = accessible;
    }

    public boolean isBypassFsAccess() {
        return bypassFsAccess;
    }

    public void setBypassFsAccess(boolean bypassFsAccess) {
        this.bypassFsAccess = bypassFsAccess;
    }

    public boolean isUseDefaultFsMountPoint() {
        return useDefaultFsMountPoint;
    }

    public void setUseDefaultFsMountPoint(boolean useDefaultFsMountPoint) {
        this.useDefaultFsMountPoint = useDefaultFsMountPoint;
    }

    /**
     * Rounds used storage as a percentage of total. With 250 of 1000 bytes used, 100 * 250 is
     * 25000, which divided as a float by 1000 gives 25.0, so the text is "25% of " plus the
     * formatted 1000. The multiplication happens in long before the float division. A storage of 0
     * yields Infinity, or NaN when nothing is used, which Math.round turns into Integer.MAX_VALUE
     * or 0.
     */
    private String describeCapacity() {
        long totalStorageUsed = usage.getTotalStorageUsed();
        long storage = usage.getStorage();

        int percentageUsed = Math.round(100 * totalStorageUsed / (float) storage);

        return String.format("%d%% of %s", percentageUsed, ByteSizes.formatBytes(storage));
    }

    /**
     * Adds the extra download allowance to both sides before rounding. With 30 used plus 10 extra
     * used, against 100 plus 60 extra quota, the result is 4000 / 160 = 25.0, giving "25% of " and
     * the formatted 160. A combined quota of zero rounds through Infinity or NaN as in
     * describeCapacity.
     */
    private String describeDownloadUsage() {
        long downloadsUsed = usage.getDownloadsUsed() + usage.getExtraDownloadsUsed();
        long downloads = usage.getDownloads() + usage.getExtraDownloads();

        int percentage = Math.round(100 * downloadsUsed / (float) downloads);

        return String.format("%d%% of %s", percentage, ByteSizes.formatBytes(downloads));
    }

    /**
     * Reports the slowest node: the largest getTtfb across nodes, shown in hours, so values 0 and
     * 12 give "12h". With no nodes, or when every node reports 0 or less, the text is
     * "milliseconds".
     */
    private String describeTimeToFirstByte() {
        int timeToFirstByteHours = nodes.stream().mapToInt(VolumeNode::getTtfb).max().orElse(0);
        return timeToFirstByteHours > 0 ? timeToFirstByteHours + "h" : "milliseconds";
    }

    /**
     * Maps each listed state to fixed wording, and MOUNTED also needs accessibilityType to be
     * non-null. A state the switch does not list throws IllegalArgumentException, and a null state
     * makes the switch itself throw NullPointerException.
     */
    public String describeStatus() {
        final String status;

        switch (state) {
            case MOUNTED:
                status = (isAccessible ? "accessible (" : "inaccessible (") + accessibilityType.toPrettyString() + ")";
                break;
            case MOUNTING:
                status = "mounting in progress";
                break;
            case PENDING_ON_PREM:
                status = "to be configured";
                break;
            case ON_PREM_ERROR:
                status = "on-prem error";
                break;
            case MIGRATING:
                status = "migration in progress";
                break;
            case MIGRATION_ERROR:
                status = "migration failed";
                break;
            default:
                throw new IllegalArgumentException("Unknown state '" + this.state + "'");
        }

        return status;
    }

    /**
     * Adds five cells in order: name, capacity text, download usage text, template name and
     * status. usage, template and state must all be set.
     */
    public void appendTo(TextTable table) {
        table.addCell(name)
                .addCell(describeCapacity())
                .addCell(describeDownloadUsage())
                .addCell(template.getName())
                .addCell(describeStatus());
    }

    /**
     * Renders up to six titled tables into one buffer, separated by blank lines: overview,
     * interfaces, optional S3 API, optional immutability, usage and providers. Each table is built
     * with 2 and filled with label/value cell pairs. Each section header is a single cell closed
     * by endRow.
     */
    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();

        TextTable table = new TextTable(2);
        table.addCell("Overview").endRow();
        table.addCell("Name").addCell(name);
        table.addCell("Template").addCell(template.getName());
        // The value is printed as an int cell with no unit text.
        table.addCell("Minimum storage duration").addIntCell(minStorageDuration);
        table.addCell("Days to retain deleted files").addIntCell(trashConf.getDays());
        // The history row appears only when the history list exists and has entries.
        if (trashConf.getTrashConfigurationHistory() != null && !trashConf.getTrashConfigurationHistory().isEmpty())
            table.addCell("Trash configuration history").addCell(trashConf.formatTrashHistory());
        table.addCell("Apply trash policy to versions").addBooleanCell(trashConf.isApplyPolicyToVersions());
        table.addCell("Time to first byte").addCell(describeTimeToFirstByte());
        // A versions count of -1 is shown as "Unlimited", and any other value prints as its
        // number.
        table
                .addCell("Versions")
                .addCell(versioningConf.getVersions() == -1 ? "Unlimited" : String.valueOf(versioningConf.getVersions()));

        // The operating system this code runs on decides which mount rows appear, through
        // jnr-posix's Platform flags. The volume's own settings do not.
        boolean isWindows = Platform.IS_WINDOWS;
        if (isWindows) {
            table.addCell("Mounted as drive").addBooleanCell(isMountAsDrive);
            // The drive row is skipped when no drive name is set.
            if (driveName != null)
                table.addCell("Driver letter").addCell(driveName);
            table.addCell("Bypass file system check").addBooleanCell(bypassFsAccess);
        }

        boolean isLinux = Platform.IS_LINUX;
        if (isLinux) {
            table.addCell("Custom mounting").addBooleanCell(isCustomMounting);
            if (mountPoint != null)
                table.addCell("Mount-point").addCell(mountPoint);
        }
        boolean isMac = Platform.IS_MAC;
        // This row is printed on every platform except macOS, including Windows and Linux.
        if (!isMac)
            table.addCell("Mounted in the default file system mount-point").addBooleanCell(useDefaultFsMountPoint);

        table.addCell("Status").addCell(describeStatus());
        // Render appends into the shared buffer, and the two newlines after it leave a blank line
        // before the next section.
        table.render(builder);
        builder.append("\n\n");

        TextTable interfacesTable = new TextTable(2);
        interfacesTable.addCell("Interfaces").endRow();
        // Each interface adds its id and its enabled text as two cells, so the interfaces list
        // must be non-null.
        interfaces.forEach(interfaceConfig -> interfaceConfig.appendTo(interfacesTable));
        interfacesTable.render(builder);
        builder.append("\n\n");

        // The S3 and immutability sections are skipped when their settings are absent.
        // Immutability also needs isEnabled to be true.
        if (s3Conf != null) {
            TextTable s3ApiTable = new TextTable(2);
            s3ApiTable.addCell("S3 API").endRow();
            s3Conf.printInfo(s3ApiTable);
            s3ApiTable.render(builder);
            builder.append("\n\n");
        }

        if (immutabilityConf != null && immutabilityConf.isEnabled()) {
            TextTable immutabilitySettingsTable = new TextTable(2);
            immutabilitySettingsTable.addCell("Immutability").endRow();
            immutabilityConf.writeReport(immutabilitySettingsTable);
            immutabilitySettingsTable.render(builder);
            builder.append("\n\n");
        }

        TextTable usageTable = new TextTable(2);
        usageTable.addCell("Usage").endRow();
        // Base and extra download quotas are listed separately here, while describeDownloadUsage
        // sums them.
        usageTable.addCell("Storage capacity").addCell(ByteSizes.formatBytes(usage.getStorage()));
        usageTable.addCell("Storage used").addCell(ByteSizes.formatBytes(usage.getTotalStorageUsed()));
        usageTable.addCell("Versioning").addCell(ByteSizes.formatBytes(usage.getVersioningSpace()));
        usageTable.addCell("Trash").addCell(ByteSizes.formatBytes(usage.getTrashSpace()));
        usageTable.addCell("Ghost space").addCell(ByteSizes.formatBytes(usage.getGhostSpace()));
        usageTable.addCell("Download quota").addCell(ByteSizes.formatBytes(usage.getDownloads()));
        usageTable.addCell("Download used").addCell(ByteSizes.formatBytes(usage.getDownloadsUsed()));
        usageTable.addCell("Extra download quota").addCell(ByteSizes.formatBytes(usage.getExtraDownloads()));
        usageTable.addCell("Extra download used").addCell(ByteSizes.formatBytes(usage.getExtraDownloadsUsed()));
        usageTable.render(builder);
        builder.append("\n\n");

        TextTable providersTable = new TextTable(2);
        providersTable.addCell("Providers").endRow();
        // Each node adds its own rows by accepting the table.
        nodes.forEach(t -> t.accept(providersTable));
        providersTable.render(builder);

        return builder.toString();
    }
}
