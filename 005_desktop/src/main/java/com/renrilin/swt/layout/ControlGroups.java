package com.renrilin.swt.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.miginfocom.layout.CC;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Named groups of controls that are shown, enabled or taken out of the layout together.
 */
public class ControlGroups {

    private final Map<Object, List<Control>> groups = new HashMap<Object, List<Control>>();

    public void add(Object group, Control... controls) {
        List<Control> list = groups.get(group);
        if (list == null) {
            list = new ArrayList<Control>();
            groups.put(group, list);
        }
        for (Control c : controls) {
            if (c != null && !list.contains(c)) {
                list.add(c);
            }
        }
    }

    public List<Control> get(Object group) {
        final List<Control> list = groups.get(group);
        final List<Control> live = new ArrayList<Control>();
        if (list != null) {
            for (Control c : list) {
                if (!c.isDisposed()) {
                    live.add(c);
                }
            }
        }
        return live;
    }

    public void setVisible(boolean visible, Object... groupIds) {
        for (Object g : groupIds) {
            for (Control c : get(g)) {
                c.setVisible(visible);
            }
        }
    }

    public void setEnabled(Object group, boolean enabled) {
        for (Control c : get(group)) {
            c.setEnabled(enabled);
        }
    }

    /**
     * Shows the controls and gives them their place in the layout, or hides them and closes the
     * gap they leave.
     */
    public void include(boolean include, Object... groupIds) {
        for (Object g : groupIds) {
            for (Control c : get(g)) {
                include(c, include);
            }
        }
    }

    /**
     * Includes one control in its layout (grid or Mig) or takes it out.
     */
    public static void include(Control c, boolean include) {
        final Object data = c.getLayoutData();
        if (data instanceof GridData) {
            ((GridData) data).exclude = !include;
        } else if (data instanceof CC) {
            ((CC) data).setHideMode(3);
        } else if (data == null && c.getParent().getLayout() instanceof net.miginfocom.swt.MigLayout) {
            final CC cc = new CC();
            cc.setHideMode(3);
            c.setLayoutData(cc);
        }
        c.setVisible(include);
    }
}
