package io.zalnetia;

import java.util.Objects;

public final class ProxySettingsHolder
{
  private volatile ProxySettings settings;

  public ProxySettingsHolder()
  {
    this(ProxySettings.defaults());
  }

  public ProxySettingsHolder(ProxySettings settings)
  {
    this.settings = Objects.requireNonNullElse(settings, ProxySettings.defaults());
  }

  public ProxySettings getSettings()
  {
    return settings;
  }

  public void setSettings(ProxySettings settings)
  {
    this.settings = Objects.requireNonNullElse(settings, ProxySettings.defaults());
  }
}
