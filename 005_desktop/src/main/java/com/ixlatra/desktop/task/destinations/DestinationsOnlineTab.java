/*
 * Shows the destinations tab for online backup targets, mainly the CPC. The filter decides which
 * computers are listed, based on client type and the user's auto-offer flag. A help area is built
 * for the selected computer, and a vault logo appears in the top-right corner. The tab observes
 * LicenseModel for its whole lifetime: each license change reruns handleModelUpdate, which
 * rewrites the help title and first line and hides the start controls when the subscription or
 * trial has expired. The help area's widgets live in fields that are cleared on dispose, and the
 * handlers check those fields before touching widgets.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPRule.CPCLicenseState;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class DestinationsOnlineTab extends AbstractDestinationsTab implements IModelObserver {

    private Button startBackupButton;
    private CPGridFormBuilder topRightForm;
    private Label topRightLogo;
    private Label title;
    private Link cpcLine1;
    private Link cpcLine2;
    private Label line3;
    private CPGridFormBuilder helpForm;

    public DestinationsOnlineTab(Composite parent) {
        super(parent, "Destinations.Online");
        final DestinationsOnlineTab self = this;
        // The registration is tied to the widget's lifetime: the dispose listener removes it, so
        // the shared model stops notifying a tab that no longer exists.
        LicenseModel.getInstance().addObserver(this);
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                LicenseModel.getInstance().removeObserver(self);
            }
        });
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {

            @Override
            public boolean isIncluded(ComputerModel c) {
                // Checks run in order. Child, unavailable and self computers are excluded first,
                // and CPCs are then always included. Any other computer appears only for pro
                // clients, and own computers are dropped when the user auto-offers itself.
                // Example: an available own non-CPC computer is listed for a pro client with
                // auto-offer off, and hidden when auto-offer is on or the client is not pro.
                if (c.isChild()) {
                    return false;
                }
                if (!c.isAvailableTarget()) {
                    return false;
                }
                if (c.isSelf()) {
                    return false;
                }
                if (c.isCpc()) {
                    return true;
                }
                boolean proClient = AppModel.getInstance().isProClient();
                if (!proClient) {
                    return false;
                }
                boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();
                if (autoOfferSelf) {
                    return !c.isOwn();
                } else {
                    return true;
                }
            }
        };
    }

    @Override
    public void handleComputerSelected(ComputerModel lComputer) {
        super.handleComputerSelected(lComputer);

        if ((startBackupButton != null) && !startBackupButton.isDisposed()) {
            startBackupButton.setEnabled(lComputer != null);
        }
    }

    @Override
    public AppComposite createHelpComposite(ComputerModel selectedComputer) {
        // Without a selection no help area is built and null is returned.
        if (selectedComputer == null) {
            return null;
        }

        final DestinationsOnlineTab self = this;

        AppComposite help = new AppComposite(bottom, getId(), SWT.NONE);

        /*
         * Purge all member variables on dispose.
         */
        help.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Clearing these fields lets handleModelUpdate and handleComputerSelected detect
                // that the help area is gone, since both check the fields for null before using
                // them.
                helpForm = null;
                title = null;
                cpcLine1 = null;
                cpcLine2 = null;
                line3 = null;
                startBackupButton = null;
            }
        });

        helpForm = new CPGridFormBuilder(help);

        title = helpForm.createLabel();
        helpForm.layout(title).fill(true, false).span(2);

        title.setFont(CPFont.TASK_TAB);
        title.setForeground(AppModel.getInstance().isProClient() ? CPColor.LORBETEC_LOGIN_TITLE_BLUE
                        : CPColor.LORBETEC_LOGIN_TITLE_GREEN);

        boolean proClient = AppModel.getInstance().isProClient();

        // The two link lines are built only for non-pro clients. For pro clients they are set to
        // null, which handleModelUpdate checks before setting the first line's text.
        if (!proClient) {
            cpcLine1 = helpForm.createLink();
            cpcLine1.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new LaunchBrowserAction(e.text, true));
                }
            });
            helpForm.layout(cpcLine1).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(2);

            cpcLine2 = helpForm.createLink("helpDescription2");
            cpcLine2.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new LaunchBrowserAction(e.text, false));
                }
            });
            helpForm.layout(cpcLine2).align(SWT.DEFAULT, SWT.TOP).fill(true, false).span(2);
        } else {
            cpcLine1 = null;
            cpcLine2 = null;
        }

        line3 = helpForm.createLabel("helpDescription3", new Object[] { selectedComputer.getDisplayName() });
        helpForm.layout(line3).align(SWT.DEFAULT, SWT.CENTER);

        startBackupButton = helpForm.createButton("button.startBackup");
        startBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickStartBackup();
            }
        });

        helpForm.layout().compact().columns(2).spacing(4, 15);

        // Non-pro clients get a base title straight away; the call below may replace it when the
        // selection is a CPC.
        if (!proClient) {
            String txt = getString("helpTitle", selectedComputer.getDisplayName());
            title.setText(txt);
        }

        // apply the subscription state to the help texts
        handleModelUpdate(LicenseModel.getInstance());

        layout(true, true);

        return help;
    }

    @Override
    public void selectComputer(long guid) {
        // A guid of 0 is replaced by the CPC's guid before the base selection runs, so the CPC is
        // selected by default.
        if (guid == 0) {
            guid = SocialNetworkModel.getInstance().getCpc().getGuid();
        }
        super.selectComputer(guid);
    }

    @Override
    protected void createTopRight(AppComposite composite) {
        topRightForm = new CPGridFormBuilder(composite);

        // On Mac use the settings background color
        if (SystemProperties.isOs(Os.Macintosh)) {
            topRightForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        topRightLogo = topRightForm.createLabel();
        topRightForm.layout().compact().columns(2).spacing(4).margin(45, 20, 0, 0);
        topRightForm.layout(topRightLogo).align(SWT.LEFT, SWT.CENTER);
        layout(true, true);
    }

    @Override
    protected void updateTopRight(ComputerModel computer) {
        // The vault logo appears only for a CPC selection on a non-pro client; every other case
        // clears the image.
        if ((computer != null) && computer.isCpc() && !AppModel.getInstance().isProClient()) {
            // show the vault logo
            Image img = CPImage.getImage("vault");
            topRightLogo.setImage(img);
        } else {
            topRightLogo.setImage(null);
        }
    }

    /**
     * When the subscription is updated we need to redo the text/title.
     */
    public void handleModelUpdate(LicenseModel model) {
        // Only a CPC selection on a non-pro client has license-dependent texts; in every other
        // case the help area is left unchanged.
        if ((this.getSelected() != null) && this.getSelected().isCpc() && !AppModel.getInstance().isProClient()) {
            if (title == null) {
                // help composite does not exist
                return;
            }

            // Example: with ACTIVE_SUBSCRIPTION the keys become helpTitleActive and
            // helpDescription1Active. With EXPIRED_FREE_TRIAL or EXPIRED_SUBSCRIPTION the plain
            // keys are used, and the third line and start button are excluded from the layout.
            CPCLicenseState state = CPRule.getCPCLicenseState(model.getLicense());
            boolean active = CPCLicenseState.ACTIVE_SUBSCRIPTION.equals(state);
            boolean expired = ((CPCLicenseState.EXPIRED_FREE_TRIAL.equals(state)) || (CPCLicenseState.EXPIRED_SUBSCRIPTION
                            .equals(state)));

            String txtName, str;
            txtName = "helpTitle";
            if (active) {
                txtName += "Active";
            }
            str = getString(txtName, getSelected().getDisplayName());
            title.setText(str);

            if (cpcLine1 != null) {
                txtName = "helpDescription1";
                if (CPCLicenseState.ACTIVE_SUBSCRIPTION.equals(state)) {
                    txtName += "Active";
                }
                str = getString(txtName, getSelected().getDisplayName());
                cpcLine1.setText(str);
            }

            // Inclusion is recomputed on every update, so a license that becomes valid again
            // brings the line and the button back.
            helpForm.layout(line3).include(!expired);
            helpForm.layout(startBackupButton).include(!expired);

            layout(true, true);
        }
    }
}
