/*
 * Maps a Boolean config value onto two buttons, yes and no, tracked by a ButtonGroup keyed on a
 * private YesNo enum.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.ButtonGroup;

import org.eclipse.swt.widgets.Button;

public class ConfigFormFieldButtonGroup extends ConfigFormField<Button, Boolean> {

    private enum YesNo {
        YES, NO
    };

    private final ButtonGroup<Button, YesNo> group = new ButtonGroup<Button, YesNo>();

    public ConfigFormFieldButtonGroup(ConfigItem<Boolean> model, Button yes, Button no) {
        // The superclass gets a null model here, so it has no model before both buttons are
        // registered in the group and the default selection is made.
        super(null, new Button[] { yes, no });
        group.add(yes, YesNo.YES);
        group.add(no, YesNo.NO);
        group.setSelection(YesNo.YES);
        setModel(model); // after group gets setup
    }

    @Override
    protected Boolean getValueFromControl() {
        YesNo value = group.getSelection();
        // When no button is selected the value reads as false, the same as choosing the no button.
        return value != null ? value.equals(YesNo.YES) : Boolean.FALSE;
    }

    @Override
    protected void setValueInControl(Boolean value) {
        group.setSelection(value ? YesNo.YES : YesNo.NO);
    }

    public ButtonGroup<Button, YesNo> getButtonGroup() {
        return group;
    }

}
