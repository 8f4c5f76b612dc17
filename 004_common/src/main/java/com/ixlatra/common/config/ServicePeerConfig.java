/*
 * Groups a service's peer settings: the authority location, upgrade bookkeeping (known and target
 * versions and build numbers, upgrade path and delay), socket and message buffer sizes, inbound
 * worker count, dev-only identity items, the listenForBackup flag and a nested CentralConfig. The
 * config framework reads and writes each field through its @ConfigId. The class has no logic
 * beyond toString. ServiceConfig.load treats a null lastKnownVersion here as a new install.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * Models the peer configuration for a service.
 */
public class ServicePeerConfig implements IConfigComponent {

    /**
     * Empty subclasses of AConfigItemModifiedEvent, named for the authority and listenForBackup
     * items; they carry no data of their own.
     */
    public interface Events {
        public static class AuthorityModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class ListenForBackupModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Starts with no value and is written through AuthorityLocationXmlTransformer.
     */
    @ConfigId("authority")
    @ConfigIgnoreDefaults
    @XmlTransformer(AuthorityLocationXmlTransformer.class)
    public ConfigItem<AuthorityLocation> authority = new ConfigItem<AuthorityLocation>();

    /**
     * Still mapped under the id "central" through ComputerXmlTransformer, and still printed by
     * toString.
     */
    @Deprecated
    @ConfigId("central")
    @ConfigIgnoreDefaults
    @XmlTransformer(ComputerXmlTransformer.class)
    public ConfigItem<Computer> central = new ConfigItem<Computer>();

    /**
     * Starts null. ServiceConfig.load reads null as a new install, and only then swaps the default
     * backup paths on macOS.
     */
    @ConfigId("lastKnownVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> lastKnownVersion = new ConfigItem<Long>();

    @ConfigId("upgradeVersion")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> upgradeVersion = new ConfigItem<Long>();

    @ConfigId("lastKnownBuildNumber")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> lastKnownBuildNumber = new ConfigItem<Long>();

    @ConfigId("upgradeBuildNumber")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> upgradeBuildNumber = new ConfigItem<Long>();

    /**
     * The default "upgrade" is a relative path.
     */
    @ConfigId("upgradePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> upgradePath = new ConfigItem<String>("upgrade");

    @ConfigId("upgradeDelay")
    public ConfigItem<Long> upgradeDelay = new ConfigItem<Long>(15000L);

    // Work threads used to process inbound messages.
    @ConfigId("inboundWorkers")
    public ConfigItem<Integer> inboundWorkers = new ConfigItem<Integer>(4);

    /**
     * Both socket buffer sizes default to 65536, that is 64 << 10.
     */
    @ConfigId("socketSendBufferSize")
    public ConfigItem<Integer> socketSendBufferSize = new ConfigItem<Integer>(65536);

    @ConfigId("socketReceiveBufferSize")
    public ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<Integer>(65536);

    // The size of the buffer used to receive inbound messages.
    @ConfigId("inboundMessageBufferSize")
    public ConfigItem<Integer> inboundMessageBufferSize = new ConfigItem<Integer>(512 << 10); // 524288

    @ConfigId("outboundMessageBufferSize")
    public ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<Integer>(5 * (256 << 10)); // 1310720 (1.25 MB)

    @ConfigId("identity")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identity = new ConfigItem<String>();

    @ConfigId("identityFile")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> identityFile = new ConfigItem<String>();

    /**
     * Defaults to true.
     */
    @ConfigId("listenForBackup")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> listenForBackup = new ConfigItem<Boolean>(true);

    @ConfigId("centralConfig")
    public CentralConfig centralConfig = new CentralConfig();

    /**
     * Prints most items. The build-number, socket-buffer and identityFile items are left out.
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("authority = ").append(this.authority);
        buffer.append(", central = ").append(this.central);
        buffer.append(", lastKnownVersion = ").append(this.lastKnownVersion);
        buffer.append(", upgradeVersion = ").append(this.upgradeVersion);
        buffer.append(", upgradePath = ").append(this.upgradePath);
        buffer.append(", upgradeDelay = ").append(this.upgradeDelay);
        buffer.append(", inboundWorkers = ").append(this.inboundWorkers);
        buffer.append(", inboundMessageBufferSize = ").append(this.inboundMessageBufferSize);
        buffer.append(", outboundMessageBufferSize = ").append(this.outboundMessageBufferSize);
        buffer.append(", identity = ").append(this.identity);
        buffer.append(", listenForBackup = ").append(this.listenForBackup);
        buffer.append(", centralConfig = ").append(this.centralConfig);
        buffer.append("]");
        return buffer.toString();
    }
}
