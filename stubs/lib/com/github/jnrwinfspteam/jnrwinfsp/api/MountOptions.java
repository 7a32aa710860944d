/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** How a drive is mounted. */
public class MountOptions {

    public enum CaseOption {
        CASE_SENSITIVE,
        CASE_PRESERVING,
        CASE_INSENSITIVE
    }

    private boolean debug;
    private CaseOption caseOption = CaseOption.CASE_PRESERVING;
    private int sectorSize = 4096;
    private int sectorsPerAllocationUnit = 1;
    private int maxFileNameLength = 255;
    private boolean forceBuiltinAdminOwnerAndGroup;

    public MountOptions setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public MountOptions setCase(CaseOption caseOption) {
        this.caseOption = caseOption;
        return this;
    }

    public MountOptions setSectorSize(int sectorSize) {
        this.sectorSize = sectorSize;
        return this;
    }

    public MountOptions setSectorsPerAllocationUnit(int sectorsPerAllocationUnit) {
        this.sectorsPerAllocationUnit = sectorsPerAllocationUnit;
        return this;
    }

    public MountOptions setMaxFileNameLength(int maxFileNameLength) {
        this.maxFileNameLength = maxFileNameLength;
        return this;
    }

    public MountOptions setForceBuiltinAdminOwnerAndGroup(boolean force) {
        this.forceBuiltinAdminOwnerAndGroup = force;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public CaseOption getCase() {
        return caseOption;
    }

    public int getSectorSize() {
        return sectorSize;
    }

    public int getSectorsPerAllocationUnit() {
        return sectorsPerAllocationUnit;
    }

    public int getMaxFileNameLength() {
        return maxFileNameLength;
    }

    public boolean isForceBuiltinAdminOwnerAndGroup() {
        return forceBuiltinAdminOwnerAndGroup;
    }
}
