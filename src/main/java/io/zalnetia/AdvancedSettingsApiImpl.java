package io.zalnetia;

import io.zalnetia.backend.service.AdvancedSettingsApi;
import io.zalnetia.client.model.ScheduleEntry;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.CacheSettings;
import io.zalnetia.common.model.ServerSettings;
import io.zalnetia.common.model.ThrottleInterval;
import io.zalnetia.common.model.ThrottleSchedule;
import io.zalnetia.common.model.ThrottlingSchedules;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.core.general.exceptions.ProxyConfigException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.validation.RequestParameter;

import java.io.IOException;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedSettingsApiImpl implements AdvancedSettingsApi
{
  private final ZalnetiaSession session;

  public AdvancedSettingsApiImpl(ZalnetiaSession zalnetiaSession)
  {
    session = zalnetiaSession;
  }

  private void applyMemorySettings(ZalnetiaSettings settings, Long ram, Integer files)
  {
    long jvmHeapSize = settings.getJvmHeapSize();
    if (ram != null)
    {

      var jvmHeapRange = ZalnetiaSettings.jvmHeapRange();
      if (ram < jvmHeapRange.getMin())
      {
        throw ApiError.newSimpleException(400, "Minimum system memory is %s", ByteSizes.formatBytes(jvmHeapRange.getMin()));
      } else if (ram > jvmHeapRange.getMax())
      {
        throw ApiError.newSimpleException(400, "Maximum system memory is %s", ByteSizes.formatBytes(jvmHeapRange.getMax()));
      }
      jvmHeapSize = ZalnetiaSettings.jvmHeapRange().clamp(ram);
    }
    if (files != null)
    {
      var range = settings.workerRangeForMemory(jvmHeapSize);
      if (files < range.getMin())
      {
        throw ApiError.newSimpleException(400, "Minimum number of data parallel threads is %s", String.valueOf(range.getMin()));
      } else if (files > range.getMax())
      {
        throw ApiError.newSimpleException(400, "Maximum number of data parallel threads is %s", String.valueOf(range.getMax()));
      }
    }
    if (ram != null)
    {
      try
      {
        settings.getVolumeService().captureMemorySnapshot();
        settings.updateJvmHeapSize(ram);
      } catch (IOException _)
      {
        throw ApiError.newSimpleException(500, "Cannot save system memory");
      }
    }
    if (files != null)
    {
      settings.getVolumeService().captureCountSnapshot();
      settings.adjustWorkers(files, jvmHeapSize);
    }
  }

  private void applyFileSyncSettings(ZalnetiaSettings settings, Integer actionThreads, Integer readBufferSize)
  {
    boolean saveProperties = false;
    if (actionThreads != null)
    {
      var range = settings.actionThreadsRange();
      if (actionThreads < range.getMin())
      {
        throw ApiError.newSimpleException(400, "Minimum file sync action workers is %s", String.valueOf(range.getMin()));
      } else if (actionThreads > range.getMax())
      {
        throw ApiError.newSimpleException(400, "Maximum file sync action workers is %s", String.valueOf(range.getMax()));
      }
      settings.setActionThreads(actionThreads);
      saveProperties = true;
    }
    if (readBufferSize != null)
    {
      var range = settings.readBufferSizeRange();
      if (readBufferSize < range.getMin())
      {
        throw ApiError.newSimpleException(400, "Minimum file sync read buffer size is %s", String.valueOf(range.getMin()));
      } else if (readBufferSize > range.getMax())
      {
        throw ApiError.newSimpleException(400, "Maximum file sync read buffer size is %s", String.valueOf(range.getMax()));
      }
      settings.setReadBufferSize(readBufferSize);
      saveProperties = true;
    }
    if (saveProperties)
    {
      settings.saveAppProperties();
    }
  }

  private void applyLogSize(ZalnetiaSettings settings, Long logMaxSize)
  {
    if (logMaxSize == null)
    {
      return;
    }

    var range = settings.logMaxSizeRange();
    if (logMaxSize < range.getMin())
    {
      throw ApiError.newSimpleException(400, "Minimum log size is %s", ByteSizes.formatBytes(range.getMin()));
    } else if (logMaxSize > range.getMax())
    {
      throw ApiError.newSimpleException(400, "Maximum log size is %s", ByteSizes.formatBytes(range.getMax()));
    }

    settings.setLogMaxSize(logMaxSize);
    settings.saveAppProperties();
    session.getLogManager().reload();
  }

  private void applyLocalDbSize(long size)
  {
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    long min = ByteSizes.powerOf1024(3);
    if (size < min)
    {
      throw ApiError.newSimpleException(400, "Minimum local db size is %s", ByteSizes.formatBytes(min));
    }
    session.setUploadLimit(size);
    settings.setFragmentsGcMaxDbSize(size);
  }

  private void enableThrottling(List<ThrottleSchedule> schedules)
  {
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    Map<String, List<ScheduleEntry>> throttleMap = buildThrottleMap(schedules);
    session.stopTransfers();
    settings.setDownloadThrottleSchedule(throttleMap);
  }

  private void disableThrottling(List<ThrottleSchedule> schedules)
  {
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    Map<String, List<ScheduleEntry>> throttleMap = buildThrottleMap(schedules);
    session.refreshThrottling();
    settings.setUploadThrottleSchedule(throttleMap);
  }

  private void applyCacheLimit(long limit)
  {
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    session.refreshThrottling();
    settings.setUploadThrottle(limit);
  }

  private void applyThreshold(long threshold)
  {
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    session.refreshThrottling();
    settings.setDownloadThrottle(threshold);
  }

  private void applyCacheTimeout(Long cacheTimeout)
  {
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    session.setDownloadLimit(cacheTimeout);
    settings.setMaxLatenciesLogSize(cacheTimeout);
  }

  private void validateThrottleInterval(ThrottleInterval throttleInterval,
                                        List<ThrottleInterval> throttleIntervals)
  {
    if (throttleInterval.getThrottleValue() < 0)
    {
      throw ApiError.newSimpleException(400, "Throttling must not be negative");
    }

    try
    {
      LocalTime start, end, endMinusOne;
      if (throttleInterval.getStartTime().isEmpty() || throttleInterval.getEndTime().isEmpty())
      {
        start = LocalTime.MIDNIGHT;
        end = LocalTime.MIDNIGHT;
      } else
      {
        start = LocalTimeUtil.parseTime(throttleInterval
            .getStartTime());
        end = LocalTimeUtil.parseTime(throttleInterval
            .getEndTime());
      }
      endMinusOne = end.minusMinutes(1);
      if (start.isAfter(endMinusOne))
      {
        Loggers.systemLogger
            .error("Start time for throttle interval must be before the end time.");
        throw ApiError.newSimpleException(400, "Start time of throttling interval cannot be after the end time");
      }
      if (Duration.between(start, endMinusOne)
          .compareTo(Duration.ofMinutes(59L)) < 0)
      {
        Loggers.systemLogger.error("Throttling interval must be at least one hour long");
        throw ApiError.newSimpleException(400, "Throttling interval must be at least one hour long");
      }

      for (ThrottleInterval interval : throttleIntervals)
      {
        if (interval == throttleInterval)
        {
          continue;
        }

        LocalTime intervalStart = LocalTimeUtil.parseTime(
            interval.getStartTime());
        LocalTime intervalEnd = LocalTimeUtil.parseTime(
            interval.getEndTime());
        if (LocalTimeUtil.isBetween(start, intervalStart, intervalEnd)
            || LocalTimeUtil.isBetween(endMinusOne, intervalStart, intervalEnd))
        {
          Loggers.systemLogger.error("Throttling intervals cannot overlap");
          throw ApiError.newSimpleException(400, "Throttling intervals cannot overlap with each other");
        }
      }
    } catch (ParseException e)
    {
      throw ApiError.newSimpleException(400, e.getMessage());
    }
  }

  private void validateThrottles(List<ThrottleSchedule> throttleSchedules)
  {
    for (var schedule : throttleSchedules)
    {
      var throttles = schedule.getThrottlingIntervals();
      throttles.forEach(interval -> {
        validateThrottleInterval(interval, throttles);
      });
    }
  }

  private Map<String, List<ScheduleEntry>> buildThrottleMap(List<ThrottleSchedule> throttleSchedules)
  {
    Map<String, List<ScheduleEntry>> result = new HashMap<>();
    for (var schedule : throttleSchedules)
    {
      List<ThrottleInterval> throttlingIntervals = schedule.getThrottlingIntervals();
      List<ScheduleEntry> scheduleEntries = throttlingIntervals.stream()
          .map(i -> {
            validateThrottleInterval(i, schedule.getThrottlingIntervals());
            return new ScheduleEntry(i.getThrottleValue(), i.getStartTime(),
                i.getEndTime());
          }).toList();
      // Add the list of transfer schedule entries for this day
      result.put(schedule.getWeekDay().getValue(), scheduleEntries);
    }
    return result;
  }

  @Override
  public void getPrivateAdvancedSettings(RequestParameter fakeParameter,
                                         ServiceRequest fakeRequest,
                                         Handler<AsyncResult<ServiceResponse>> handler)
  {
    checkAdminAccess();
    var config = SettingsMapper.toConfig(ZalnetiaApp.defaultSettings);
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(config.toJson())));
  }

  @Override
  public void getPublicAdvancedSettings(RequestParameter fakeParameter,
                                        ServiceRequest fakeRequest,
                                        Handler<AsyncResult<ServiceResponse>> handler)
  {
    checkNotReadOnly();
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
    var accountSettings = SettingsMapper.toAccountSettings(session, settings);
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(accountSettings.toJson())));
  }

  @Override
  public void updatePrivateAdvancedSettings(CacheSettings api,
                                            ServiceRequest fakeRequest,
                                            Handler<AsyncResult<ServiceResponse>> handler)
  {
    checkAdminAccess();
    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;

    if (api.getUploadThrottlingSchedule() != null)
    {
      disableThrottling(api.getUploadThrottlingSchedule());
    }

    if (api.getDownloadThrottlingSchedule() != null)
    {
      enableThrottling(api.getDownloadThrottlingSchedule());
    }

    if (api.getDefaultUploadThrottling() != null)
    {
      applyCacheLimit(api.getDefaultUploadThrottling());
    }

    if (api.getDefaultDownloadThrottling() != null)
    {
      applyThreshold(api.getDefaultDownloadThrottling());
    }

    if (api.getMaxDBTotalSize() != null)
    {
      applyLocalDbSize(api.getMaxDBTotalSize());
    }

    if (api.getCacheEncryptionEnabled() != null)
    {
      settings.setEncryptCache(api.getCacheEncryptionEnabled());
    }

    if (api.getDataPrefetchingEnabled() != null)
    {
      settings.setPrefetchBlocks(api.getDataPrefetchingEnabled() == Boolean.TRUE ? 8 : 0);
    }

    if (api.getSystemDebugEnabled() != null)
    {
      settings.setDebugMode(api.getSystemDebugEnabled());
    }

    if (api.getS3DebugEnabled() != null)
    {
      settings.setDebugS3Mode(api.getS3DebugEnabled());
    }

    if (api.getMaxLatenciesLogSize() != null)
    {
      applyCacheTimeout(api.getMaxLatenciesLogSize());
    }

    if (api.getAggregateBlocksUploadedEnabled() != null)
    {
      settings.setAggregateBlocksUploaded(api.getAggregateBlocksUploadedEnabled());
    }

    if (api.getNumOfAggregationsInFragment() != null)
    {
      settings.setAggregationsInFragment(api.getNumOfAggregationsInFragment());
    }

    if (api.getIdealAggregationSize() != null && api.getMinimumRetentionTime() != null)
    {
      settings.setAggregationSize(api.getMinimumRetentionTime(), api.getIdealAggregationSize());
    }

    if (api.getMaxAggregableBlockSize() != null && api.getMinimumRetentionTime() != null)
    {
      settings.setAggregationMaxBlockSize(api.getMinimumRetentionTime(), api.getMaxAggregableBlockSize());
    }

    if (api.getOpenAggregationWaitTimeMillis() != null)
    {
      settings.setAggregationUploadWait(api.getOpenAggregationWaitTimeMillis());
    }

    if (api.getNumOfCacheFolderLevels() != null)
    {
      int oldLevels = settings.getCacheFolderLevels();
      try
      {
        if (session.shouldMigrateCacheFolders(oldLevels, api.getNumOfCacheFolderLevels()))
        {
          settings.setCacheFolderLevels(api.getNumOfCacheFolderLevels());
          session.migrateCacheFolders(oldLevels, api.getNumOfCacheFolderLevels());
        }
      } catch (UserError e)
      {
        throw ApiError.newSimpleException(400, e.getFormattedMessage());
      }
    }

    var config = SettingsMapper.toConfig(settings);
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(config.toJson())));
  }

  @Override
  public void verifyPrivateAdvancedSettings(ThrottlingSchedules api,
                                            ServiceRequest fakeRequest,
                                            Handler<AsyncResult<ServiceResponse>> handler)
  {
    checkAdminAccess();
    if (api.getUploadThrottlingSchedule() != null)
    {
      validateThrottles(api.getUploadThrottlingSchedule());
    }

    if (api.getDownloadThrottlingSchedule() != null)
    {
      validateThrottles(api.getDownloadThrottlingSchedule());
    }

    handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void updatePublicAdvancedSettings(ServerSettings api,
                                           ServiceRequest fakeRequest,
                                           Handler<AsyncResult<ServiceResponse>> handler)
  {
    checkNotReadOnly();
    try
    {
      session.updateNetworkSettings(api.getProxyHost(), api.getProxyPort(), api.getProxyUser(), api.getProxyPassword());
    } catch (ProxyConfigException e)
    {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }

    ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;

    applyMemorySettings(settings, api.getMaxMemory(), api.getDataParallelThreads());
    applyFileSyncSettings(settings, api.getFileSyncActionWorkers(), api.getFileSyncReadBufferSize());
    applyLogSize(settings, api.getLogMaxSize());

    var accountSettings = SettingsMapper.toAccountSettings(session, settings);
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(accountSettings.toJson())));
  }

  @Override
  public void getCacheFolderMigrationStatus(RequestParameter fakeParameter,
                                            ServiceRequest fakeRequest,
                                            Handler<AsyncResult<ServiceResponse>> handler)
  {
    checkAdminAccess();
    var migrationStatus = SettingsMapper.wrapFlag(session.getCacheFolderMigrationStatus() != null);
    handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(migrationStatus.toJson())));
  }

  private void checkNotReadOnly()
  {
    if (session.isDiagnosticsEnabled())
    {
      throw ApiError.migrationInProgress();
    } else if (session.isLocked())
    {
      throw ApiError.sessionLocked();
    }
  }

  private void checkAdminAccess()
  {
    if (session.isDiagnosticsEnabled())
    {
      throw ApiError.migrationInProgress();
    } else if (!session.isLoggedIn())
    {
      throw ApiError.notLoggedIn();
    } else if (session.isLocked())
    {
      throw ApiError.sessionLocked();
    }
  }
}
