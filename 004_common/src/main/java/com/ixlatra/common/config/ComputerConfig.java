/*
 * Per-computer persisted settings keyed by GUID: resume time, manifest path with a default marker,
 * and allocated capacity. Instances order by GUID so config sets can compare them, and
 * isComparableValid tells whether that ordering can be used. clone copies each item value into a
 * fresh instance.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;

import java.io.Serializable;

public class ComputerConfig implements IConfigComponent, ConfigComparable<ComputerConfig>, Cloneable, Serializable {
    private static final long serialVersionUID = 7765826266235052745L;

    @ConfigId("guid")
    public ConfigItem<Long> guid = new ConfigItem<>();

    @ConfigId("resumeTime")
    public ConfigItem<Long> resumeTime = new ConfigItem<>(0L);

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<>(false);

    @ConfigId("allocatedCapacity")
    public ConfigItem<Long> allocatedCapacity = new ConfigItem<>(-1L);

    public ComputerConfig() {
    }

    public ComputerConfig(final Long guid) {
        this.guid.setValue(guid);
    }

    @Override
    public boolean isComparableValid() {
        return guid.getValue() != null;
    }

    @Override
    public int compareTo(final ComputerConfig o) {
        // Numeric Long order, e.g. GUID 5 sorts before 12; equal GUIDs compare as 0.
        return guid.getValue().compareTo(o.guid.getValue());
    }

    @Override
    public Object clone() {
        // Built through the GUID constructor with the other four values copied in, so the clone
        // shares no ConfigItem objects with the original; the copied values are immutable Long,
        // String and Boolean objects.
        final ComputerConfig conf = new ComputerConfig(guid.getValue());
        conf.resumeTime.setValue(resumeTime.getValue());
        conf.manifestPath.setValue(manifestPath.getValue());
        conf.manifestPathDefault.setValue(manifestPathDefault.getValue());
        conf.allocatedCapacity.setValue(allocatedCapacity.getValue());
        return conf;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // hashCode is Object's identity hash here, so two configs with equal values print
        // differently.
        sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        sb.append("guid=").append(guid);
        sb.append(", resumeTime=").append(resumeTime);
        sb.append(", allocatedCapacity=").append(allocatedCapacity);
        sb.append(", manifestPath=").append(manifestPath);
        sb.append(", manifestPathDefault=").append(manifestPathDefault);
        sb.append(" ]");
        return sb.toString();
    }
}
