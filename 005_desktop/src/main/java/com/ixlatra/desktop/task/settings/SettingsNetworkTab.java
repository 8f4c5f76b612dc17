/*
 * Shows this computer's internal and external addresses as read-only text, and lets the user edit
 * the high and low bandwidth rates and the TCP traffic class of the backup service config. The tab
 * observes both the config model and this computer's model, and each handleModelUpdate copies
 * model values into the widgets. A config value that is locked disables its control. isModified
 * compares the widgets with the current config, and save writes only the enabled, changed values
 * into the submit event's config. revert reloads everything from both models, and the constructor
 * calls it last.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.net.TrafficClass;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SettingsNetworkTab extends AppComposite implements ISettingsTab {

    private static final Logger log = Logger.getLogger(SettingsNetworkTab.class.getName());

    private final ConfigModel config;
    private final ComputerModel thisComputer;

    private final CPGridFormBuilder form;

    private final BandwidthSelector lowBandwidthSelector;
    private final BandwidthSelector highBandwidthSelector;
    private final Combo bandwidthQOS;
    private final Text externalAddress;
    private final Text internalAddress;

    public SettingsNetworkTab(Composite tabFolder, AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Network", SWT.NONE);

        // The assert runs only when assertions are enabled; otherwise a parent that is not a
        // listener fails with a ClassCastException at the cast below.
        assert parent instanceof FormEvent.Listener;

        this.config = appModel.getConfigModel();
        config.addObserver(this);

        this.thisComputer = appModel.getSocial().getMyComputer();
        thisComputer.addObserver(this);

        this.form = new CPGridFormBuilder(this);
        form.addListeners((FormEvent.Listener) parent);

        // The top margin is 5 pixels on macOS and 15 elsewhere; the other margins are the same on
        // every platform.
        final int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        form.layout().columns(2).margin(15, topMargin, 15, -1).spacing(5, 5);

        form.createLabel("ipaddress.internalLabel");
        internalAddress = form.createTextInputReadOnly();
        if (SystemProperties.isOs(Os.Macintosh)) {
            internalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            // Outside macOS, the negative indent shifts the read-only field left by the text
            // spacing so its text lines up with the labels; on macOS the background colour is set
            // instead.
            form.layout(internalAddress).indentX(-CPLayout.SPACING_TEXT); // remove the margin around the field
        }

        form.createLabel("ipaddress.externalLabel");
        externalAddress = form.createTextInputReadOnly();
        if (SystemProperties.isOs(Os.Macintosh)) {
            externalAddress.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            form.layout(externalAddress).indentX(-CPLayout.SPACING_TEXT); // remove the margin around the field
        }

        // In the two-column grid, two skips fill one whole row and leave a blank gap before the
        // bandwidth controls.
        form.skip(); // spacing
        form.skip(); // spacing

        form.createNoteLabel("bandwidthRate.high");
        highBandwidthSelector = form.createBandwidthSelector();
        form.createNoteLabel("bandwidthRate.low");
        lowBandwidthSelector = form.createBandwidthSelector();
        form.createNoteLabel("bandwidthQOS.label");
        // The QOS methods below treat items 0 to 3 of this combo as LOWCOST, NORMAL, RELIABILITY
        // and THROUGHPUT, so the order of the items must match them.
        bandwidthQOS = form.createCombo("bandwidthQOS.values");
        form.layout(bandwidthQOS).indent(-2, 2);

        // This must run after every widget exists, because it fills the widgets from both models.
        revert();
    }

    @Override
    public boolean isModified() {
        final ServiceConfig sc = config.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        // The first setting that differs throws, which skips the remaining checks; its name is
        // logged at FINEST.
        try {
            final float highBandwidthRate = highBandwidthSelector.getRate();
            // This is an exact float comparison: a selector reading 1.5 against a stored 1.5
            // counts as unchanged, while any rounding difference counts as modified.
            if (highBandwidthRate != sbc.highBandwidthRate.getValue()) {
                throw new SettingModifiedException("highBandwidthRate");
            }
            final float lowBandwidthRate = lowBandwidthSelector.getRate();
            if (lowBandwidthRate != sbc.lowBandwidthRate.getValue()) {
                throw new SettingModifiedException("lowBandwidthRate");
            }
            final TrafficClass configTrafficClass = sbc.tcpTrafficClass.get();
            final TrafficClass selectedTrafficClass = getSelectedBandwidthQOS();
            if (!configTrafficClass.equals(selectedTrafficClass)) {
                throw new SettingModifiedException("bandwidthQOS");
            }
            return false;
        } catch (final SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (final Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            // if there was an error checking the value, then assume modified
            return true;
        }
    }

    @Override
    public boolean isBackupDataLost() {
        // Network settings never report backup data loss, so this tab cannot trigger the panel's
        // data-lost warning.
        return false;
    }

    @Override
    public void revert() {
        // Addresses are refreshed first, then rates, QOS and the enabled states from the config.
        handleModelUpdate(thisComputer);
        handleModelUpdate(config);
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        // When nothing differs, this tab leaves the event's config untouched, so getConfig stays
        // null unless another tab called createConfig.
        if (!isModified()) {
            return;
        }
        // createConfig hands out one shared cloned config per event, so all tabs write into the
        // same object.
        final ServiceConfig sc = event.createConfig();
        // A locked value was disabled in handleModelUpdate, so it is left as the clone already
        // holds it.
        if (highBandwidthSelector.isEnabled()) {
            final float highBandwidthRate = highBandwidthSelector.getRate();
            sc.serviceBackup.highBandwidthRate.setValue(highBandwidthRate);
        }
        if (lowBandwidthSelector.isEnabled()) {
            final float lowBandwidthRate = lowBandwidthSelector.getRate();
            sc.serviceBackup.lowBandwidthRate.setValue(lowBandwidthRate);
        }
        if (bandwidthQOS.isEnabled()) {
            final TrafficClass qos = getSelectedBandwidthQOS();
            // The traffic class is stored in its string form.
            sc.serviceBackup.tcpTrafficClass.setValue(qos.toString());
        }
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {

    }

    /**
     * Any index outside 0 to 3, such as -1 when nothing is selected, falls back to LOWCOST.
     */
    private TrafficClass getSelectedBandwidthQOS() {
        int selected = bandwidthQOS.getSelectionIndex();
        if (selected == 0) {
            return TrafficClass.LOWCOST;
        } else if (selected == 1) {
            return TrafficClass.NORMAL;
        } else if (selected == 2) {
            return TrafficClass.RELIABILITY;
        } else if (selected == 3) {
            return TrafficClass.THROUGHPUT;
        }
        return TrafficClass.LOWCOST;
    }

    private void setSelectedBandwidthQOS(TrafficClass qos) {
        // A traffic class that matches none of the four values keeps index 0 and so shows LOWCOST;
        // a null one throws on equals.
        int index = 0;
        if (qos.equals(TrafficClass.LOWCOST)) {
            index = 0;
        } else if (qos.equals(TrafficClass.NORMAL)) {
            index = 1;
        } else if (qos.equals(TrafficClass.RELIABILITY)) {
            index = 2;
        } else if (qos.equals(TrafficClass.THROUGHPUT)) {
            index = 3;
        }
        bandwidthQOS.select(index);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        SWTUtil.setText(internalAddress, model.getFullAddress());
        // The public address is preferred; when it is empty, the external field repeats the
        // internal address.
        if (LangUtils.hasValue(model.getPublicFullAddress())) {
            SWTUtil.setText(externalAddress, model.getPublicFullAddress());
        } else {
            SWTUtil.setText(externalAddress, model.getFullAddress());
        }
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // Values are read from the stored config model, not from the argument.
        final ServiceConfig sc = config.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        final float highRate = sbc.highBandwidthRate.getValue();
        highBandwidthSelector.setRate(highRate);
        // A locked value disables its control, and save then skips writing it.
        highBandwidthSelector.setEnabled(!sbc.highBandwidthRate.isLocked());
        final float lowRate = sbc.lowBandwidthRate.getValue();
        lowBandwidthSelector.setRate(lowRate);
        lowBandwidthSelector.setEnabled(!sbc.lowBandwidthRate.isLocked());
        final TrafficClass qos = sbc.tcpTrafficClass.get();
        setSelectedBandwidthQOS(qos);
        bandwidthQOS.setEnabled(!sbc.tcpTrafficClass.isLocked());
    }
}
