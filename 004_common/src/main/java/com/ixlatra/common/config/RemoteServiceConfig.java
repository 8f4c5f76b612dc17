/*
 * Describes a remote machine as a config component with three items: its name, a location string
 * and a backup run window. Each item is bound to a config id through annotations. The run window
 * is serialized by RunWindowXmlTransformer. getLocation turns the stored string into an ILocation
 * each time it is called. main builds a sample config, writes it to an XML file, reads it back and
 * logs the state before and after.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class holds a remote machine's name, location (IP:port) and backup run window.
 *
 */
public class RemoteServiceConfig extends AConfig {
    private static final Logger log = Logger.getLogger(RemoteServiceConfig.class.getName());
    private static final long VERSION = 1;

    static public interface Events {
        public static class MachineNameModifiedEvent extends AConfigItemModifiedEvent {}
    }

    private interface ConfigIds {
        public static final String MACHINE_NAME = "machineName";
        public static final String LOCATION = "location";
        public static final String RUN_WINDOW = "backupRunWindow";
    }

    @ConfigId(ConfigIds.MACHINE_NAME)
    public MachineNameConfigItem<String> machineName = new MachineNameConfigItem<String>();

    @ConfigId(ConfigIds.LOCATION)
    public ConfigItem<String> location = new ConfigItem<String>();

    @ConfigId(ConfigIds.RUN_WINDOW)
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem();

    @Override
    protected long getVersion() {
        return VERSION;
    }

    @Override
    public String getConfigId() {
        // The component's config id is fixed here and differs from the class name.
        return "friendComputer";
    }

    public ILocation getLocation() {
        // A new Location is built from the current string on every call, so later changes to the
        // item show up in the next result.
        return new Location(location.getValue());
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // Only the short class name, identity hash and version are printed, not the item values.
        b.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        b.append("version = ").append(getVersion());
        b.append("]");
        return b.toString();
    }

    /**
     * For ad hoc testing only
     */
    public static void main(String args[]) {
        Format42.start(Level.FINER);

        try {
            RemoteServiceConfig config = new RemoteServiceConfig();
            config.machineName.setValue("machineName");
            config.location.setValue("0.0.0.0:4242");
            // A window with alwaysRun true, running from 02:30 to 06:30.
            RunWindow runWindow = new RunWindow(true, "02:30", "06:30");
            config.backupRunWindow.setValue(runWindow);
            config.log();

            File file = new File("test.xml");
            ConfigProperties cp = new ConfigProperties();
            // Writes test.xml in the working directory and then reads the same file back, so the
            // second log shows whether the round trip kept the values.
            config.toXml(file, cp);
            config.fromXml(file, cp);
            config.log();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
