/*
 * Builds connections from a driver id string, each a LockManager wrapping one storage driver.
 * createConnections prebuilds one connection for seventeen of the ids into a fresh concurrent map.
 * getOrCreate instead fills a map lazily under any key, creating at most one connection per key
 * through computeIfAbsent. createConnection is where an id is mapped to its driver; an id with no
 * branch throws.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.AzureCloudDriver;
import io.zalnetia.AwsStorageClassResolver;
import io.zalnetia.BackblazeDriver;
import io.zalnetia.IDriveDriver;
import io.zalnetia.IbmObjectStorageDriver;
import io.zalnetia.ImpossibleDriver;
import io.zalnetia.IonosDriver;
import io.zalnetia.MinioDriver;
import io.zalnetia.ObjectStorageDriver;
import io.zalnetia.OnPremNodes;
import io.zalnetia.OracleDriver;
import io.zalnetia.OvhStorageDriver;
import io.zalnetia.PeasoupDriver;
import io.zalnetia.S3CloudDriver;
import io.zalnetia.ScalewayCloudDriver;
import io.zalnetia.SeagateCloudDriver;
import io.zalnetia.SmbCloudDriver;
import io.zalnetia.TencentCloudDriver;
import io.zalnetia.WasabiCloudProxy;
import io.zalnetia.ZadaraCloudProxy;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectionFactory {

  /**
   * The key need not equal the driver id, so one map can hold several connections built from the
   * same driver under different keys. If createConnection throws, computeIfAbsent propagates the
   * exception and stores nothing, so a later call with that key tries again.
   */
  public static LockManager getOrCreate(
      final ConcurrentMap<String, LockManager> connections,
      final CloudProxyManager cloudProxyManager,
      final String key,
      final String driver) {
    return connections.computeIfAbsent(
        key, (ignored) -> createConnection(driver, cloudProxyManager));
  }

  /**
   * Each call builds new driver instances, so maps from separate calls share no connections. The
   * two drivers that take OnPremNodes::hasNode are not prebuilt and are left for getOrCreate to
   * create on demand.
   */
  public static ConcurrentHashMap<String, LockManager> createConnections(
      final CloudProxyManager cloudProxyManager) {

    var connections = new ConcurrentHashMap<String, LockManager>();
    // The map is keyed only by id, so the order of these puts does not matter; putting the same id
    // twice would keep the later connection.
    connections.put(
        AwsStorageClassResolver.driverId,
        createConnection(AwsStorageClassResolver.driverId, cloudProxyManager));
    connections.put(
        ObjectStorageDriver.DRIVER_ID,
        createConnection(ObjectStorageDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        IbmObjectStorageDriver.driverId,
        createConnection(IbmObjectStorageDriver.driverId, cloudProxyManager));
    connections.put(
        AzureCloudDriver.DRIVER_NAME,
        createConnection(AzureCloudDriver.DRIVER_NAME, cloudProxyManager));
    connections.put(
        OracleDriver.DRIVER_ID, createConnection(OracleDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        BackblazeDriver.driverId, createConnection(BackblazeDriver.driverId, cloudProxyManager));
    connections.put(
        OvhStorageDriver.driverId, createConnection(OvhStorageDriver.driverId, cloudProxyManager));
    connections.put(
        WasabiCloudProxy.DRIVER_ID,
        createConnection(WasabiCloudProxy.DRIVER_ID, cloudProxyManager));
    connections.put(
        IDriveDriver.DRIVER_ID, createConnection(IDriveDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        TencentCloudDriver.driverId,
        createConnection(TencentCloudDriver.driverId, cloudProxyManager));
    connections.put(
        ImpossibleDriver.DRIVER_ID, createConnection(ImpossibleDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        ScalewayCloudDriver.driverId,
        createConnection(ScalewayCloudDriver.driverId, cloudProxyManager));
    connections.put(
        IonosDriver.DRIVER_ID, createConnection(IonosDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        SeagateCloudDriver.driverId,
        createConnection(SeagateCloudDriver.driverId, cloudProxyManager));
    connections.put(
        PeasoupDriver.DRIVER_ID, createConnection(PeasoupDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        MinioDriver.DRIVER_ID, createConnection(MinioDriver.DRIVER_ID, cloudProxyManager));
    connections.put(
        ZadaraCloudProxy.DRIVER_ID,
        createConnection(ZadaraCloudProxy.DRIVER_ID, cloudProxyManager));

    return connections;
  }

  /**
   * Branches are tested in order and the first whose id equals driver wins. driver must be
   * non-null, since equals is called on it. SmbCloudDriver is the only driver built without the
   * proxy manager.
   */
  private static LockManager createConnection(
      final String driver, final CloudProxyManager cloudProxyManager) {
    if (driver.equals(AwsStorageClassResolver.driverId)) {
      return new LockManager(new AwsStorageClassResolver(cloudProxyManager));
    } else if (driver.equals(OracleDriver.DRIVER_ID)) {
      return new LockManager(new OracleDriver(cloudProxyManager));
    } else if (driver.equals(IbmObjectStorageDriver.driverId)) {
      return new LockManager(new IbmObjectStorageDriver(cloudProxyManager));
    } else if (driver.equals(ObjectStorageDriver.DRIVER_ID)) {
      return new LockManager(new ObjectStorageDriver(cloudProxyManager));
    } else if (driver.equals(AzureCloudDriver.DRIVER_NAME)) {
      return new LockManager(new AzureCloudDriver(cloudProxyManager));
    } else if (driver.equals(BackblazeDriver.driverId)) {
      return new LockManager(new BackblazeDriver(cloudProxyManager));
    } else if (driver.equals(OvhStorageDriver.driverId)) {
      return new LockManager(new OvhStorageDriver(cloudProxyManager));
    } else if (driver.equals(WasabiCloudProxy.DRIVER_ID)) {
      return new LockManager(new WasabiCloudProxy(cloudProxyManager));
    } else if (driver.equals(IDriveDriver.DRIVER_ID)) {
      return new LockManager(new IDriveDriver(cloudProxyManager));
    } else if (driver.equals(TencentCloudDriver.driverId)) {
      return new LockManager(new TencentCloudDriver(cloudProxyManager));
    } else if (driver.equals(ImpossibleDriver.DRIVER_ID)) {
      return new LockManager(new ImpossibleDriver(cloudProxyManager));
    } else if (driver.equals(ScalewayCloudDriver.driverId)) {
      return new LockManager(new ScalewayCloudDriver(cloudProxyManager));
    } else if (driver.equals(IonosDriver.DRIVER_ID)) {
      return new LockManager(new IonosDriver(cloudProxyManager));
    } else if (driver.equals(SeagateCloudDriver.driverId)) {
      return new LockManager(new SeagateCloudDriver(cloudProxyManager));
    } else if (driver.equals(PeasoupDriver.DRIVER_ID)) {
      return new LockManager(new PeasoupDriver(cloudProxyManager));
    } else if (driver.equals(MinioDriver.DRIVER_ID)) {
      return new LockManager(new MinioDriver(cloudProxyManager));
    } else if (driver.equals(ZadaraCloudProxy.DRIVER_ID)) {
      return new LockManager(new ZadaraCloudProxy(cloudProxyManager));
    } else if (driver.equals(S3CloudDriver.driverId)) {
      // OnPremNodes::hasNode is passed as a method reference, so node membership is checked
      // whenever the driver calls it, not when the connection is built.
      return new LockManager(new S3CloudDriver(cloudProxyManager, OnPremNodes::hasNode));
    } else if (driver.equals(SmbCloudDriver.driverId)) {
      return new LockManager(new SmbCloudDriver(OnPremNodes::hasNode));
    }

    // An unknown driver id ends here in a RuntimeException with no message, which getOrCreate and
    // createConnections pass on to their caller.
    throw new RuntimeException();
  }
}
