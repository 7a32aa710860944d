/*
 * A concurrent map from String keys to job source proxy settings, given its own named type.
 */
package io.zalnetia.core.fileSyncTool.source.proxy.settings;

import java.util.concurrent.ConcurrentHashMap;

public final class JobSourceProxySettingsMap extends ConcurrentHashMap<String, JobSourceProxySettings> {

    public JobSourceProxySettingsMap() {
    }
}
