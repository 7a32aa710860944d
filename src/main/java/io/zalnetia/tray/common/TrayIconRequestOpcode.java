package io.zalnetia.tray.common;

/**
 * What the tray icon asks of the agent. The code is what travels on the wire.
 */
public enum TrayIconRequestOpcode {
    INIT(1),
    PING(2),
    GET_STATUS(3),
    GET_MOUNT_POINT(4),
    GET_LOGIN_PAGE(5),
    GET_CONTROL_PANEL_PAGE(6),
    GET_SETTINGS_PAGE(7),
    LOG_OUT(8),
    QUIT(9),
    NEW_VERSION_CONFIRMATION(10),
    UPDATER_UPGRADE_ERROR_CONFIRMATION(11);

    private final int code;

    TrayIconRequestOpcode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static TrayIconRequestOpcode fromCode(int code) {
        for (var opcode : values()) {
            if (opcode.code == code) {
                return opcode;
            }
        }
        return null;
    }
}
