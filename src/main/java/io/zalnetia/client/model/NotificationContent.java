/*
 * Sealed base that limits notification payloads to the five listed final content classes.
 */
package io.zalnetia.client.model;

sealed public abstract class NotificationContent permits NotificationJobReportContent,NotificationCustomNodeContent,NotificationJobErrorContent,NotificationLowDiskSpaceContent,NotificationOutdatedVersionContent{}
