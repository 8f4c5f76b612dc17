/*
 * Holds the settings a UI client uses to reach and present the service: host and port, a
 * connect-check value, file-path display, the auto-login flag and password hash, and a locale
 * string. getServiceLocation combines host and port into a Location, and getLocale turns the
 * stored string into a Locale through LocaleUtil.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.util.Locale;

public class ServiceUIConfig implements IConfigComponent {
    @ConfigId("serviceHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> serviceHost = new ConfigItem<String>("127.0.0.1");
    @ConfigId("servicePort")
    @ConfigIgnoreDefaults
    public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(4243);
    @ConfigId("connectCheck")
    public ConfigItem<Long> connectCheck = new ConfigItem<Long>(new Long(0));
    @ConfigId("showFullFilePath")
    public ConfigItem<Boolean> showFullFilePath = new ConfigItem<Boolean>(Boolean.FALSE);
    /**
     * Starts with no value and is marked client-only.
     */
    @ConfigId("autoLoginPasswordHash")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();
    @ConfigId("autoLogin")
    public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(Boolean.TRUE);
    @ConfigId("locale")
    public ConfigItem<String> locale = new ConfigItem<String>();

    public ServiceUIConfig() {
    }

    public ILocation getServiceLocation() {
        return new Location(this.serviceHost.getValue(), this.servicePort.getValue());
    }

    /**
     * Converts the stored string, which starts null, through LocaleUtil.getLocale. toString prints
     * this converted Locale rather than the raw string.
     */
    public Locale getLocale() {
        return LocaleUtil.getLocale(this.locale.getValue());
    }

    /**
     * Empty event subclass named for the locale item.
     */
    public interface Events {
        public static class LocaleModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("serviceHost=").append(this.serviceHost);
        b.append(", servicePort=").append(this.servicePort);
        b.append(", connectCheck=").append(this.connectCheck);
        b.append(", showFullFilePath=").append(this.showFullFilePath);
        b.append(", autoLogin=").append(this.autoLogin);
        b.append(", autoLoginPasswordHash=").append(this.autoLoginPasswordHash);
        b.append(", locale=").append(getLocale());
        b.append(" ]");
        return b.toString();
    }
}
