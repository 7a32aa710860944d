package io.zalnetia;

/**
 * HTTP header names. APP_INFO_HEADER carries the string from ZalnetiaClientManager.buildClientInfo.
 */
public class AppHeaders {
    public static final String APP_INFO_HEADER = "X-ZALNETIA-APP-INFO";
    public static final String SESSION_TS_HEADER = "X-ZALNETIA-SESSION-TS";
}
