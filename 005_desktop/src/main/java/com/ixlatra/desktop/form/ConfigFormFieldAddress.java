/*
 * Binds a String config value that holds a full address to two Text controls, a host field and a
 * port field, splitting and joining the value through Location.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.messaging.Location;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldAddress extends ConfigFormField<Text, String> {

    public ConfigFormFieldAddress(ConfigItem<String> model, Text... controls) {
        super(model, controls);
    }

    @Override
    protected String getValueFromControl() {
        // Controls are used by position: index 0 is the host and index 1 is the port, so callers
        // must pass them in that order.
        String host = SWTUtil.getText(getControls()[0]);
        // A port that does not read as an integer becomes 0.
        int port = SWTUtil.getInt(getControls()[1], 0);
        Location loc = new Location(host, port);
        return loc.getFullAddress();
    }

    @Override
    protected void setValueInControl(String value) {
        Location loc = new Location(value);
        getControls()[0].setText(loc.getAddress());
        getControls()[1].setText("" + loc.getPort());
    }

}
