/*
 * Binds a RunWindow config item to three controls: a Combo that chooses always-run and two
 * DateTime pickers for the start and end of the window. Reading builds a new RunWindow from the
 * combo index and the pickers' hours and minutes, formatted by BackupConfig.getTimeFormat; writing
 * parses the stored times back into the pickers.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.common.config.RunWindow;
import com.renrilin.backup.BackupConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.Calendar;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

public class ConfigFormFieldRunWindow extends ConfigFormField<Control, RunWindow> {

    /**
     * The ordinals must match the order of the control array in the constructor, because the
     * getters index that array by ordinal.
     */
    public static enum Part {
        ALWAYS_RUN,
        START_TIME,
        END_TIME
    };

    public ConfigFormFieldRunWindow(ConfigItem<RunWindow> model, Combo alwaysRun, DateTime startTime, DateTime endTime) {
        super(model, new Control[] { alwaysRun, startTime, endTime });
    }

    @Override
    protected RunWindow getValueFromControl() {
        // Combo entry 0 means always run; any other index, including -1 for no selection, means
        // not always.
        boolean always = getAlwaysRun().getSelectionIndex() == 0;

        int hours = getStartTime().getHours();
        int minutes = getStartTime().getMinutes();
        String stime = BackupConfig.getTimeFormat(hours, minutes);

        hours = getEndTime().getHours();
        minutes = getEndTime().getMinutes();
        String etime = BackupConfig.getTimeFormat(hours, minutes);

        return new RunWindow(always, stime, etime);
    }

    @Override
    protected void setValueInControl(RunWindow window) {
        getAlwaysRun().select(window.isAlwaysRun() ? 0 : 1);

        String value = window.getStartTimeOfDay();
        if (LangUtils.hasValue(value) && value.length() >= 5) {
            // Hours come from characters 0-1 and minutes from characters 3-4, so "08:30" gives 8
            // and 30.
            int hours = Integer.parseInt(value.substring(0, 2));
            int minutes = Integer.parseInt(value.substring(3, 5));
            getStartTime().setHours(hours);
            getStartTime().setMinutes(minutes);
        } else {
            // A missing or too-short value shows the current time instead of leaving the picker
            // unchanged.
            SWTUtil.setDateTime(getStartTime(), Calendar.getInstance());
        }

        value = window.getEndTimeOfDay();
        if (LangUtils.hasValue(value) && value.length() >= 5) {
            int hours = Integer.parseInt(value.substring(0, 2));
            int minutes = Integer.parseInt(value.substring(3, 5));
            getEndTime().setHours(hours);
            getEndTime().setMinutes(minutes);
        } else {
            SWTUtil.setDateTime(getEndTime(), Calendar.getInstance());
        }

    }

    public Combo getAlwaysRun() {
        return (Combo) getControls()[Part.ALWAYS_RUN.ordinal()];
    }

    public DateTime getStartTime() {
        return (DateTime) getControls()[Part.START_TIME.ordinal()];
    }

    public DateTime getEndTime() {
        return (DateTime) getControls()[Part.END_TIME.ordinal()];
    }

}
