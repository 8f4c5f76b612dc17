/*
 * A composite that picks a transfer rate from a preset combo or, when the combo's custom entry is
 * chosen, from a numeric text field followed by a label. Preset values come from the "values"
 * string as comma-separated floats. The i-th parsed value is read for the i-th combo label, so
 * both resources must line up. setRate maps an incoming rate onto a preset or fills the custom
 * field, and getRate reads it back. Edits in either control are sent again as SWT.Modify events on
 * this composite to listeners added through addModifyListener.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.CPDTextNames;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class BandwidthSelector extends AppComposite {
    private static final Logger log = Logger.getLogger(BandwidthSelector.class.getName());

    public static final int UNLIMITED_BANDWIDTH = 0;
    /**
     * Marker compared against entries of optionValues; a values entry that parses to -42.0 is the
     * custom option, since the int is widened to float in each comparison.
     */
    public static final int CUSTOM_BANDWIDTH = -42;

    private static final int MIN_CUSTOM_BANDWIDTH = 1;
    private static final int CUSTOM_WIDTH = 50;

    /**
     * Parsed preset rates in resource order, indexed by combo selection; entries that fail to
     * parse are logged and left out.
     */
    private final List<Float> optionValues = new ArrayList<Float>();
    private final Combo bandwidthLimitCombo;
    private final Text bandwidthLimit;
    private final Label bandwidthKbLabel;

    public BandwidthSelector(Composite parent) {
        this(parent, null, null);
    }

    public BandwidthSelector(Composite parent, Font font, ControlChangeListener listener) {
        super(parent, CPDTextNames.SETTINGS_NETWORK_BANDWIDTH, SWT.NONE);

        String optionValueStrings = getString("values"); //$NON-NLS-1$
        if (LangUtils.hasValue(optionValueStrings)) {
            String[] values = optionValueStrings.split("[,]"); //$NON-NLS-1$
            for (String value : values) {
                try {
                    Float v = Float.parseFloat(value);
                    this.optionValues.add(v);
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Invalid " + this.getId() + ".values=" + value + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().columns(3).margin(0, 0);

        this.bandwidthLimitCombo = form.createCombo("labels"); //$NON-NLS-1$
        // The starting selection that counts is made later by setRate with the default rate.
        this.bandwidthLimitCombo.select(0);
        this.bandwidthLimitCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                int selectedIndex = BandwidthSelector.this.bandwidthLimitCombo.getSelectionIndex();
                // The selection index is used directly on optionValues, so every combo label needs
                // a matching parsed value.
                float selectedValue = BandwidthSelector.this.optionValues.get(selectedIndex);

                // Show the custom field only when selected 
                BandwidthSelector.this.bandwidthLimit.setVisible(selectedValue == CUSTOM_BANDWIDTH);
                BandwidthSelector.this.bandwidthKbLabel.setVisible(selectedValue == CUSTOM_BANDWIDTH);

                // Forwards the change as an SWT.Modify event on this composite, which reaches the
                // TypedListener wrappers made in addModifyListener.
                notifyListeners(SWT.Modify, new Event());
            }
        });

        // Create the custom field, but initially don't show it
        this.bandwidthLimit = form.createTextInput();
        form.layout(this.bandwidthLimit).size(CUSTOM_WIDTH, -1);

        TextFilter bandwidthLimitFilter = new TextFilter(this.bandwidthLimit);
        // Sets a minimum of 1 on the filter attached to the custom field.
        bandwidthLimitFilter.setMinNum(MIN_CUSTOM_BANDWIDTH);
        this.bandwidthLimit.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                notifyListeners(SWT.Modify, new Event());
            }
        });

        this.bandwidthKbLabel = form.createLabel("postfix.label"); //$NON-NLS-1$

        // Fallback used when the "default" string does not parse as a float.
        float defaultRate = 37.5F;
        String defaultRateValue = getString("default"); //$NON-NLS-1$
        try {
            defaultRate = Float.parseFloat(defaultRateValue);
        } catch (NumberFormatException e) {
            log.log(Level.WARNING, "Unknown default rate, " + defaultRateValue); //$NON-NLS-1$
        }
        // The outside listener is added only after this call, so the starting rate does not reach
        // it, even though writing the custom field sends a Modify event.
        setRate(defaultRate);

        if (listener != null) {
            addModifyListener(listener);
        }
    }

    /**
     * An exact float match selects that preset. Any other rate is shown as custom: it is converted
     * with CPFormatter.toKbps and its whole part goes in the field, so a converted 12.9 shows as
     * "12". getRate converts back with toKBps.
     */
    public void setRate(float rate) {
        boolean showCustomField = false;
        boolean bandwidthFound = false;
        // Stays 0 when no entry equals CUSTOM_BANDWIDTH, so an unmatched rate then selects the
        // first combo item. When nothing matches, the loop runs to the end and this holds the last
        // custom entry's index. Example: values 0, 1.5, -42 with rate 3 scan all three entries,
        // leave customIndex at 2, select that entry and write the converted whole part.
        int customIndex = 0;

        for (int i = 0; i < this.optionValues.size(); i++) {
            float value = this.optionValues.get(i);

            // We found the current rate, look no further
            if (value == rate) {
                this.bandwidthLimitCombo.select(i);
                bandwidthFound = true;
                break;
            }

            if (value == CUSTOM_BANDWIDTH) {
                customIndex = i;
            }
        }

        // We did not find the bandwidth by name so it is probably a custom value. 
        if (!bandwidthFound) {
            rate = CPFormatter.toKbps(rate);

            // We don't know what it is but it is probably the custom value. 
            this.bandwidthLimitCombo.select(customIndex);
            this.bandwidthLimit.setText(new Integer((int) rate).toString());
            showCustomField = true;
        }

        this.bandwidthLimit.setVisible(showCustomField);
        this.bandwidthKbLabel.setVisible(showCustomField);
        // Visibility changes do not reflow by themselves, so the parent is laid out again down the
        // tree.
        getParent().layout(true, true);
    }

    /**
     * Returns the selected preset as is; for the custom entry it reads the field as an integer and
     * converts it with CPFormatter.toKBps.
     */
    public float getRate() {
        int selectedIndex = this.bandwidthLimitCombo.getSelectionIndex();
        float selectedRate = this.optionValues.get(selectedIndex);

        // Are they trying to set a custom bandwidth?
        if (selectedRate == CUSTOM_BANDWIDTH) {
            selectedRate = SWTUtil.getInt(this.bandwidthLimit);
            selectedRate = CPFormatter.toKBps(selectedRate);
        }
        return selectedRate;
    }

    /**
     * Wraps l in a TypedListener so the untyped SWT.Modify events from notifyListeners reach its
     * modifyText.
     */
    public void addModifyListener(ModifyListener l) {
        addListener(SWT.Modify, new TypedListener(l));
    }

    public void removeModifyListener(ModifyListener l) {
        removeListener(SWT.Modify, l);
    }

}
