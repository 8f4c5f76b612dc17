/*
 * Binds a String config item to a single Location component by reading and writing the component's
 * file value.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Location;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;

public class ConfigFormFieldLocation extends ConfigFormField<Location, String> {

    public ConfigFormFieldLocation(ConfigItem<String> model, Location control) {
        super(model, new Location[] { control });
    }

    @Override
    protected String getValueFromControl() {
        return getControl().getFile();
    }

    @Override
    protected void setValueInControl(String value) {
        getControl().setFile(value);
    }
}
