/*
 * Answers the app-version request by combining the running build with what the platform account
 * reports, and starts an application upgrade on request. Both handlers go through the shared
 * session. getAppVersion reads platform account info and white-label settings from it. update
 * hands the actual upgrade to session.upgradeApplication on a background thread. A pending upgrade
 * skips the platform lookup entirely.
 */
package io.zalnetia;

import io.zalnetia.backend.service.AppVersionApi;
import io.zalnetia.client.model.ClientPreLoginWhiteLabel;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.OnPremNodeConfig;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.validation.RequestParameter;

/**
 * Serves the version report and the upgrade trigger, reading all state through the shared
 * ZalnetiaSession.
 */
public class AppVersionApiImpl implements AppVersionApi {

  /**
   * Source of platform account info, white-label settings, the diagnostics flag and the upgrade
   * routine.
   */
  private final ZalnetiaSession session;

  public AppVersionApiImpl(ZalnetiaSession session) {
    this.session = session;
  }

  @Override
  public void getAppVersion(
      ServiceRequest request, Handler<AsyncResult<ServiceResponse>> resultHandler) {

    try {
      String browserVersion = AppVersion.CURRENT_VERSION;
      String browserBuild = AppVersion.CURRENT_BUILD;
      // default download link
      String downloadLink = "https://app.example/downloads";
      final String appVersion;
      boolean upgradeAvailable;
      boolean upgradeFailed;
      // While an upgrade is pending, the platform is not queried and both upgrade flags stay
      // false, so the response advertises no further upgrade.
      if (UpdaterUpgrader.hasPendingUpgrade()) {
        appVersion = browserVersion; // keep reporting the current version
        upgradeAvailable = false;
        upgradeFailed = false;
      } else {
        io.zalnetia.client.model.AppVersion platformAppVersion = session.getPlatformAccountInfo();

        AppVersion.UpgradeStatus upgradeStatus = AppVersion.upgradeStatus(platformAppVersion);

        appVersion = platformAppVersion.getAppVersion();
        upgradeAvailable = upgradeStatus.isUpgradeAvailable();
        upgradeFailed = upgradeStatus.isReinstallRequired();
        // The event hook fires only when the platform reports an upgrade, and it is told whether a
        // reinstall is required.
        if (upgradeStatus.isUpgradeAvailable()) {
          ClientEventHooks.getInstance()
              .onVolumeUpdated(platformAppVersion, upgradeStatus.isReinstallRequired());
        }
        if (platformAppVersion.getDefaultDownloadLink() != null) {
          // got the download link so use it
          downloadLink = platformAppVersion.getDefaultDownloadLink();
        }
      }
      // A white-label download link, when present, overrides both the default and the platform
      // link because it is applied last.
      ClientPreLoginWhiteLabel whiteLabel =
          session.findCurrentAccountInfo().orElse(null); // Check if webapp has been white labelled
      if (whiteLabel != null) {
        if (whiteLabel.getDownloadLink() != null) {
          // got the download link so use it
          downloadLink = whiteLabel.getDownloadLink();
        }
      }
      // The error text is set only when the updater recorded a failed upgrade; otherwise that
      // field is null.
      resultHandler.handle(
          Future.succeededFuture(
              ServiceResponse.completedWithJson(
                  new OnPremNodeConfig(
                          browserVersion,
                          browserBuild,
                          appVersion,
                          upgradeAvailable,
                          upgradeFailed,
                          ServiceRelaunchHelper.isRelaunchPending(),
                          downloadLink,
                          UpdaterUpgrader.isUpgradeFailed() ? "Update error!" : null)
                      .toJson())));
    } catch (ZalnetiaException e) {
      // Only ZalnetiaException becomes this 500; any other exception propagates as it is.
      throw ApiError.newSimpleException(
          500, "Error fetching newest app version. Please, try again later");
    }
  }

  @Override
  public void update(
      RequestParameter userId,
      ServiceRequest request,
      Handler<AsyncResult<ServiceResponse>> resultHandler) {

    // Upgrades are refused while diagnostics are enabled, before any response is sent.
    if (session.isDiagnosticsEnabled()) {
      throw ApiError.migrationInProgress();
    }

    // The 204 is sent before the upgrade starts, so the caller learns nothing of its outcome. The
    // daemon thread does not keep the JVM alive if it is still running at shutdown.
    resultHandler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
    Thread.ofPlatform().daemon(true).name("ApplicationUpgrader").start(session::upgradeApplication);
  }
}
