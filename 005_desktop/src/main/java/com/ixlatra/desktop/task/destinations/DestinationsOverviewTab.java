/*
 * Shows the destinations landing tab, which offers one large image button per destination type,
 * each with a description, beneath an introductory message. Clicking a button runs
 * ShowDestinationsAction with the matching DestinationsPanel tab. The friends and computers
 * sections appear only under conditions read once, when the tab is constructed; the external drive
 * and online sections are always built. The tab holds no computers, so its IDestinationsTab
 * methods do nothing and report no computer.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.BigImageButton;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DestinationsOverviewTab extends AppComposite implements IDestinationsTab {

    private final String BUTTON_WIDTH = "85!"; // ! means force this exact size
    /**
     * Both sizes are MigLayout strings. The height is 75 on every system except Linux, where it is
     * 85 and matches the width.
     */
    private final String BUTTON_HEIGHT = !SystemProperties.isOs(Os.Linux) ? "75!" : "85!";

    public DestinationsOverviewTab(Composite parent) {
        super(parent, "Destinations.Overview", SWT.NONE);

        String appName = CPText.getString("application.name");

        CPMigFormBuilder form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs().spacing("15").rowContraints(
                ""));

        Label message = form.createLabel("message", new Object[] { appName });
        // The message spans both columns. Each section below then takes one row, with the button
        // in the first column and its text in the second.
        form.layout(message).span(2).align(null, "top");

        // The friends section is offered only to non-pro clients.
        if (!AppModel.getInstance().isProClient()) {

            Image img = CPImage.getImage("add_destination_friend");
            String buttonName = CPText.getString("Destinations.Friends.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);

            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }
            });

            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            form.createLabel("friendText", new Object[] { appName });
        }

        // Computers
        if (UserListModel.getInstance().getMyUser().isAutoOfferSelf()) {
            // This section is built only when the user's isAutoOfferSelf flag is set.
            Image img = CPImage.getImage("add_destination_computer");
            String buttonName = CPText.getString("Destinations.Computers.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);

            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }
            });

            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);

            Label lbl = form.createLabel();
            String txt = getString("computerText", appName);
            lbl.setText(txt);
        }

        {
            // External Drives
            Image img = CPImage.getImage("add_destination_external_drive");
            // This section and the online one after it are built unconditionally.
            String buttonName = CPText.getString("Destinations.Folder.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);

            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.EXTERNAL_DRIVE));
                }
            });

            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);
            form.createLabel("drivesText", new Object[] { appName });
        }

        {
            // Online
            Image img = CPImage.getImage("add_destination_online");
            String buttonName = CPText.getString("Destinations.Online.tab");
            BigImageButton button = new BigImageButton(form.getComposite(), img, buttonName);
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.ONLINE));
                }
            });

            form.layout(button).size(BUTTON_WIDTH, BUTTON_HEIGHT);

            form.createLabel("onlineText", new Object[] { appName });
        }
    }

    /*
     * @see com.ixlatra.desktop.task.destinations.IDestinationsTab#hide()
     */
    @Override
    public boolean hide() {
        // Returns true unconditionally and does no other work.
        return true;
    }

    /*
     * @see com.ixlatra.desktop.task.destinations.IDestinationsTab#selectComputer(long)
     */
    @Override
    public void selectComputer(long guid) {}

    /*
     * @see com.ixlatra.desktop.task.destinations.IDestinationsTab#hasComputer(long)
     */
    @Override
    public boolean hasComputer(long guid) {
        // This tab lists no computers, so it reports no guid as present, and selectComputer does
        // nothing.
        return false;
    }
}
