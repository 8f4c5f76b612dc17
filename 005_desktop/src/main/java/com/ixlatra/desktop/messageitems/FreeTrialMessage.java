/*
 * Shows a free-trial item whose title counts down the trial's remaining time. It observes a
 * LicenseModel. On each update getRemaining works out the time left from the free-trial
 * ExpireLicense, and the item then either sends a close event when nothing remains or refreshes
 * its title. main opens a window with a one-day trial license built in code.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class FreeTrialMessage extends MessageItem implements Serializable, IModelObserver {

    private static final long serialVersionUID = -1206410205744796780L;

    private final LicenseModel license;

    public FreeTrialMessage(Composite parent, LicenseModel license) {
        // The item is driven by the license model rather than an alert, so no alert is passed to
        // the base.
        super(parent, 64, null);
        this.license = license;
        this.license.addObserver(this);
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.freeTrial.message");
    }

    @Override
    public String generateTitle() {
        // Formats the remaining milliseconds as elapsed-time text and inserts it into the
        // localized title. This runs again on each model update.
        final long remainingMilles = getRemaining();
        String remaining = CPText.getElapsedTimeString(remainingMilles, true);

        return CPText.getString("alert.freeTrial.title", remaining);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    public void handleModelUpdate(LicenseModel model) {
        long remaining = getRemaining();
        // Catches both 0 (target-only) and -1 (invalid or out of range) from getRemaining, so the
        // item asks to be closed instead of showing a zero or negative countdown.
        if (remaining < 1) {
            sendEvent(new Event.MessageItemCloseEvent(this));
            return;
        }
        final String title = generateTitle();
        setMessageTitle(title);
    }

    private long getRemaining() {
        // A target-only license has no trial to count, so it returns 0 before the license is
        // inspected.
        if (license.isTargetOnly()) {
            return 0;
        }
        ILicense lic = license.getFreeTrialLicense();
        long remaining = 0;
        if (lic instanceof ExpireLicense) {
            final ExpireLicense expireLicense = (ExpireLicense) lic;
            // A null expire date leaves remaining at 0, and the range check below then turns that
            // into -1.
            if (expireLicense.getExpireDate() != null) {
                remaining = (expireLicense.getExpireDate() - Time.getNowInMillis());
            }
        }
        boolean valid = lic != null && lic instanceof ExpireLicense;
        // The upper bound is 30*24*60*60*1000*10 ms, which is 300 days. The L keeps the product
        // long, because 2,592,000,000 already exceeds int. Example: a trial ending in two days
        // gives 172,800,000 ms and passes, while an expired one is negative and fails.
        boolean validRemaining = remaining > 0 && remaining < 30 * 24 * 60 * 60 * 1000L * 10;
        boolean validLic = valid && validRemaining;
        if (!validLic) {
            return -1;
        }
        return remaining;
    }

    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();

        Set<String> permissions = new HashSet<String>();
        permissions.add("admin.backup.source.peer");
        final ExpireLicense expireLicense = new CPLicense(permissions);
        expireLicense.setReferenceId("B42_TRIAL");
        // Sets expiry one day ahead (86,400,000 ms), so the title shows about a day remaining.
        expireLicense.setExpireDate(Time.getNowInMillis() + (24 * 60 * 60 * 1000));

        final LicenseModel license = new LicenseModel();
        license.setLicense(expireLicense, true, null);

        final FreeTrialMessage msg = new FreeTrialMessage(app, license);
        msg.create();

        new CPGridLayoutDataBuilder(msg).fill(true, false);
        app.getShell().setSize(400, 300);
        app.run();
    }
}
