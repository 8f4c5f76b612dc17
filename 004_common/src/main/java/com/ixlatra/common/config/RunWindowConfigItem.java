/*
 * Config item wrapping a mutable RunWindow and exposing its three fields directly. Getters read
 * straight from the held window. Each setter marks the item overwritten and then changes the held
 * window in place. The no-arg constructor starts from RunWindow's defaults, and the other
 * constructor sets all three fields.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

public class RunWindowConfigItem extends ConfigItem<RunWindow> {

    private static final long serialVersionUID = 6086798557998578843L;

    public RunWindowConfigItem() {
        super(new RunWindow());
    }

    public RunWindowConfigItem(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay) {
        super(new RunWindow(alwaysRun, startTimeOfDay, endTimeOfDay));
    }

    public String getEndTimeOfDay() {
        return super.getValue().getEndTimeOfDay();
    }

    public String getStartTimeOfDay() {
        return super.getValue().getStartTimeOfDay();
    }

    public boolean isAlwaysRun() {
        return super.getValue().isAlwaysRun();
    }

    public void setAlwaysRun(boolean alwaysRun) {
        // The flag is set before the change, and it is set even when the new value equals the
        // current one.
        super.setOverwritten(true);
        super.getValue().setAlwaysRun(alwaysRun);
    }

    public void setEndTimeOfDay(String endTimeOfDay) {
        super.setOverwritten(true);
        super.getValue().setEndTimeOfDay(endTimeOfDay);
    }

    public void setStartTimeOfDay(String startTimeOfDay) {
        super.setOverwritten(true);
        super.getValue().setStartTimeOfDay(startTimeOfDay);
    }

}
