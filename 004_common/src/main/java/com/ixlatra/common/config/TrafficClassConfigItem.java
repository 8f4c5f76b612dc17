/*
 * Stores a TrafficClass as its constant name in a string config item. The TrafficClass constructor
 * and set() write tc.name(), and get() turns the stored text back with valueOf.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.net.TrafficClass;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TrafficClassConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 5966609120803871026L;

    private static final Logger log = Logger.getLogger(TrafficClassConfigItem.class.getName());

    public TrafficClassConfigItem() {
    }

    public TrafficClassConfigItem(final TrafficClass tc) {
        super(tc.name());
    }

    /**
     * If valueOf fails, for example on a null or unknown name, a warning is logged with a
     * DebugException carrying the stack trace and NORMAL is returned. Callers therefore never get
     * null.
     */
    public TrafficClass get() {
        try {
            return TrafficClass.valueOf(super.getValue());
        } catch (final Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return TrafficClass.NORMAL;
        }
    }

    public void set(final TrafficClass tc) {
        super.setValue(tc.name());
    }

}
