package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.util.LocalTimeUtil;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class ConnectionMonitor extends Thread
{
  private static final List<URL> connectivityUrls = Stream.of(ZalnetiaEnv.CONNECTIVITY_URLS.asString().split(",")).map(String::trim).filter(url -> !url.isEmpty()).map(ConnectionMonitor::parseUrl).toList();

  private static URL parseUrl(String url)
  {
    try
    {
      return new URI(url).parseServerAuthority().toURL();
    } catch (MalformedURLException | URISyntaxException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static ConnectionMonitor create(ProxyConfig config)
  {
    var connectionMonitor = new ConnectionMonitor(config);
    connectionMonitor.start();
    return connectionMonitor;
  }

  public static boolean isConnected()
  {
    return connected.get();
  }

  public static boolean isBudgetExhausted()
  {
    return failureBudget.get() < 0;
  }

  private static final AtomicBoolean connected = new AtomicBoolean(false);
  private static final AtomicInteger failureBudget = new AtomicInteger(20);

  private final ProxySettingsHolder proxySettings;

  private volatile boolean stopped;

  private ConnectionMonitor(ProxyConfig config)
  {
    super.setName("InternetConnectionManagerThread");
    super.setDaemon(true);
    proxySettings = new ProxySettingsHolder(config.getProxySettings());
    stopped = false;
  }

  @Override
  public void run()
  {
    try
    {
      int i = 0;
      // In case of first run or internet disconnect wait for connectivity to
      // resume
      while (!stopped && updateConnectionState(i++ % 100 == 0))
      {
        Thread.sleep(500L);
      }

      while (!stopped)
      {
        if (updateConnectionState(i++ % 100 == 0))
        {
          System.out.println("+++ Connection status: Connection Lost at " + LocalTimeUtil.formatTime(System.currentTimeMillis()));
          System.out.println("+++ Connection status: Reconnecting ..");
          while (updateConnectionState(i++ % 100 == 0))
          {
            System.out.print(".");
            Thread.sleep(200L);
          }
          System.out.println("+++ Connection status: Success at " + LocalTimeUtil.formatTime(System.currentTimeMillis()));
        }
        Thread.sleep(800L);
      }
    } catch (InterruptedException _)
    {
      // Exiting loop is expected behavior
    } catch (Throwable t)
    {
      Loggers.systemLogger.error("INTERNET CONNECTION TESTER FINISHED WITH ERROR !!!", t);
    }
  }

  public void updateProxy(ProxyConfig config)
  {
    proxySettings.setSettings(config.getProxySettings());
  }

  public void shutdown()
  {
    stopped = true;
    this.interrupt();
  }

  private boolean updateConnectionState(boolean logFailures)
  {
    boolean success = probeConnectivity(logFailures);
    if (success != connected.getAndSet(success))
    {
      Loggers.userLogger.info("Internet is {}", success ? "up" : "down");
      Loggers.systemLogger.info("Internet is {}", success ? "up" : "down");
      ClientEventHooks.getInstance().onFsStateChanged(success);
    }

    return !success;
  }

  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Connectivity check against the configured list of sites")
  private boolean probeConnectivity(boolean logFailures)
  {
    for (int tries = 3; tries > 0; --tries)
    {
      for (URL url : connectivityUrls)
      {
        try
        {
          var settings = proxySettings.getSettings();
          HttpURLConnection connection;
          if (settings.usesProxy())
          {
            var proxy = new Proxy(Proxy.Type.HTTP, settings.getProxyAddress());
            connection = (HttpURLConnection) url.openConnection(proxy);
            if (settings.requiresAuth())
            {
              connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                  return new PasswordAuthentication(settings.getUser(), settings.getPassword().toCharArray());
                }
              });
            }
          } else
          {
            connection = (HttpURLConnection) url.openConnection();
          }
          connection.setConnectTimeout(3000);
          connection.setReadTimeout(3000);
          connection.connect();
          connection.disconnect();
          failureBudget.set(20);
          return true;
        } catch (IOException _)
        {
          if (tries == 3 && logFailures)
          {
            if (proxySettings.getSettings().usesProxy())
            {
              Loggers.systemLogger.warn("[PROXY] Internet connection status: cannot connect to {} due to proxy issue", url);
            } else
            {
              Loggers.systemLogger.warn("Internet connection status: cannot connect to {}", url);
            }
          }
        }
      }
    }
    failureBudget.decrementAndGet();
    return false;
  }
}
