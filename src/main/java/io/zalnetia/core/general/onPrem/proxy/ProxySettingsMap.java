/*
 * Thread-safe map from string keys to proxy settings, adding nothing to ConcurrentHashMap.
 */
package io.zalnetia.core.general.onPrem.proxy;

import java.util.concurrent.ConcurrentHashMap;

public final class ProxySettingsMap extends ConcurrentHashMap<String, OnPremProxySettings> {
}
