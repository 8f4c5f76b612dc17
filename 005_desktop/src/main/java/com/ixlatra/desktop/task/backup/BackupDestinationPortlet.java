/*
 * Shows the backup destinations as BackupDestination rows and, except for channel partners, a help
 * panel with links for adding a friend or one's own computer. It observes the social and config
 * models and every listed computer. Each modelUpdate recomputes the filtered, sorted list and the
 * count of safe targets. Only when the guid order or that count changes does it dispose the old
 * rows, build new ones, and re-lay out both itself and parentPanel. Row events are re-sent to this
 * portlet's listeners, and save-destination responses go to every row.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Portlet showing the list of backup destinations.
 */
public class BackupDestinationPortlet extends StyleableGroup implements IModelObserver,
        BackupDestination.Event.Listener {

    private static final Logger log = Logger.getLogger(BackupDestinationPortlet.class.getName());

    /**
     * The group id, made of the simple names of BackupPanel and this class.
     */
    public static final String ID = BackupPanel.class.getSimpleName() + "." + BackupDestinationPortlet.class.getSimpleName();

    /**
     * The help panel stays visible while fewer than this many listed targets have SAFE status.
     */
    private static final int SUGGESTED_TARGETS = 2;

    private final AppModel appModel;
    private final SocialNetworkModel social;
    /**
     * When true, no help form is built, and each row is created with this flag.
     */
    private final boolean channelPartner;
    private final ConfigModel config;
    private final AppComposite parentPanel;
    /**
     * Null until the first rebuild, so with a help form the first modelUpdate always rebuilds.
     */
    private Integer previousTargetCount;

    // controls
    private final GridFormBuilder form;
    /**
     * Holds the rows; it is hidden until at least one row exists.
     */
    private final AppComposite destinations;
    /**
     * Null for channel partners, so each use checks for null first.
     */
    private final CPFormBuilder helpForm;
    /**
     * Kept in the same order as the sorted computer list, because modelUpdate compares the two by
     * index.
     */
    private final List<BackupDestination> computerComponents = new ArrayList<>();

    // --- help form ------------------------------

    private Label friendIcon;
    private Link friendLink;
    private Label friendFees;
    private Label computerIcon;
    private Link computerLink;
    private Label computerFees;

    public BackupDestinationPortlet(AppComposite parent, AppComposite panel, AppModel app, boolean channelPartner) {
        super(parent, ID, SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        parentPanel = panel;
        appModel = app;
        social = app.getSocial();
        // Registering with both models means modelUpdate runs on social and config changes as well
        // as on changes to observed computers.
        social.addObserver(this);
        config = app.getConfigModel();
        config.addObserver(this);
        this.channelPartner = channelPartner;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        form = new CPGridFormBuilder(this);
        destinations = form.createChild();
        SWTUtil.setVisible(destinations, false);

        // F R I E N D S

        if (!channelPartner) {
            // The help controls sit in a child composite and are placed with form attachments in
            // layoutControls.
            helpForm = new CPFormBuilder(form.createChild("help"));
            friendIcon = helpForm.createLabel();
            friendIcon.setImage(CPImage.getImage("computer_dot"));

            friendLink = helpForm.createLink();
            String myFriend = MessageFormat.format("<a>{0}</a>", helpForm.getString("friend.name"));
            friendLink.setText(myFriend);
            friendLink.setFont(CPFont.DEFAULT);
            friendLink.setForeground(CPColor.SOFT_BLACK_TEXT); // Native Link substitute.

            friendFees = helpForm.createLabel("friend.fees");
            friendFees.setFont(CPFont.SMALL);
            friendFees.setForeground(CPColor.FADED_TEXT);

            // Opens the destinations view on the friend tab.
            friendLink.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
                @Override
                public void handleEvent(org.eclipse.swt.widgets.Event e) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                }
            });

            // M Y   C O M P U T E R

            computerIcon = helpForm.createLabel();
            computerIcon.setImage(CPImage.getImage("computer_dot"));

            computerLink = helpForm.createLink();
            String myComputer = MessageFormat.format("<a>{0}</a>", helpForm.getString("mycomputer.name"));
            computerLink.setText(myComputer);
            computerLink.setFont(CPFont.DEFAULT);
            computerLink.setForeground(CPColor.SOFT_BLACK_TEXT); // Native Link substitute.

            computerFees = helpForm.createLabel("mycomputer.fees");
            computerFees.setFont(CPFont.SMALL);
            computerFees.setForeground(CPColor.FADED_TEXT);

            // Opens the destinations view on the computer tab.
            computerLink.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
                @Override
                public void handleEvent(org.eclipse.swt.widgets.Event event) {
                    ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.COMPUTER));
                }
            });

        } else {
            helpForm = null;
        }

        layoutControls();
    }

    // *************************************************************************
    // ***** L A Y O U T *******************************************************
    // *************************************************************************

    public void layoutControls() {
        // On Mac the top margin is one pixel smaller and the row spacing is 0 instead of 4.
        int topMarginAdjustment = SystemProperties.isOs(Os.Macintosh) ? -1 : 0;
        form.layout().margin(15, 15 + topMarginAdjustment, 15, 20);

        int spacing = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
        new CPGridLayoutBuilder(destinations).compact().spacing(spacing);
        form.layout(destinations).fill(true, false);

        if (helpForm != null) {
            helpForm.layout().compact();
            helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
            form.layout(helpForm).fill(true, false);
        }

        // F R I E N D S

        int nameTopAdjustment = 0;
        // On Linux and Windows the link text is raised one pixel relative to its icon; other
        // systems keep 0.
        if (SystemProperties.isOs(Os.Linux)) {
            nameTopAdjustment = -1;
        } else if (SystemProperties.isOs(Os.Windows)) {
            nameTopAdjustment = -1;
        }

        if (helpForm != null) {
            // Each link sits to the right of its icon, with its top at the icon's top plus the
            // adjustment, and the fee text follows the link; the computer row is placed 8 pixels
            // below the friend icon.
            helpForm.layout(friendLink).after(friendIcon, null).top(new FormAttachment(friendIcon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(friendFees).after(friendLink);

            // M Y   C O M P U T E R

            helpForm.layout(computerIcon).top(new FormAttachment(friendIcon, 8, SWT.BOTTOM));
            helpForm.layout(computerLink).after(computerIcon, null).top(new FormAttachment(computerIcon, nameTopAdjustment, SWT.TOP));
            helpForm.layout(computerFees).after(computerLink);
        }

        layoutView(true);
    }

    /**
     * Lays out this group and, when parent is true, parentPanel as well, so the panel can grow or
     * shrink with the number of rows.
     */
    public void layoutView(boolean parent) {
        super.layout(true, true);
        if (parent) {
            parentPanel.layout(true, true);
        }
    }

    // *************************************************************************
    // ***** I N T E R F A C E S ***********************************************
    // *************************************************************************

    // ModelObserver interface
    // ------------------------------------

    private boolean isComputerModelDestination(ComputerModel computer, boolean includeAvailableTargets) {
        // This computer counts only when it is a target, even when available targets are included;
        // other computers count when they are a target, or when they are available and
        // includeAvailableTargets is true.
        if (computer.isSelf()) { // special destination case
            return computer.isTarget();
        }

        boolean target = computer.isTarget() || (computer.isAvailableTarget() && includeAvailableTargets);
        return target;
    }

    @Override
    public void modelUpdate(Model model) {
        List<ComputerModel> computerList = new ArrayList<>();
        List<ComputerModel> modelComputerList = social.getComputers().getComputerModelsClone();

        // Available targets are listed only while no computer is a target yet; once any computer
        // is a target, only targets are listed.
        boolean targetExists = false;
        for (ComputerModel cm : modelComputerList) {
            if (cm.isTarget()) {
                targetExists = true;
                break;
            }
        }

        for (ComputerModel cm : modelComputerList) {
            // Filter in the computers that we care about
            if (isComputerModelDestination(cm, !targetExists)) {
                computerList.add(cm);
            }
        }
        Collections.sort(computerList, new BackupDestinationComparator());

        // check to see if destinations have changed
        boolean changed = computerComponents.size() != computerList.size();
        if (!changed) {
            int i = 0;
            while (!changed && i < computerComponents.size()) {
                BackupDestination c = computerComponents.get(i);
                ComputerModel current = c.getComputer();
                ComputerModel proposed = computerList.get(i);
                changed |= current.getGuid() != proposed.getGuid();
                i++;
            }
        }
        // Counts the listed targets whose status from appModel is SAFE; this count is computed
        // only when there is a help form and stays 0 for channel partners.
        int targets = 0;
        if (helpForm != null) {
            for (ComputerModel computer : computerList) {
                CPRule.BackupStatus sts = appModel.getTargetStatus(computer.getGuid());
                targets += (computer.isTarget() && sts == CPRule.BackupStatus.SAFE) ? 1 : 0;
            }
            // A change in the safe-target count also forces a rebuild, because it decides whether
            // the help panel is shown.
            changed |= (previousTargetCount == null || previousTargetCount != targets);
        }

        if (!changed) { // already in good state
            return;
        }
        log.fine("REBUILD Destination Portlets - " + computerList.size());

        // build list of computer rows
        previousTargetCount = Integer.valueOf(targets);
        // Stops observing each old row's computer before disposing the row, so computers that are
        // no longer listed stop calling modelUpdate.
        for (BackupDestination component : computerComponents) {
            component.getComputer().removeObserver(this);
            if (!component.isDisposed()) component.dispose();
        }
        computerComponents.clear();

        if (helpForm != null) { // channel partners don't show help panel
            // For example, one safe target gives 1 < 2 and shows the help panel, while two safe
            // targets hide it.
            SWTUtil.setVisible(helpForm.getComposite(), targets < SUGGESTED_TARGETS);
        }

        for (ComputerModel computer : computerList) {
            // Every listed computer is observed, so changes to it also trigger modelUpdate.
            computer.addObserver(this);
            BackupDestination row = new BackupDestination(destinations, parentPanel, appModel, computer, channelPartner);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            row.addListener(getListener());
            computerComponents.add(row);
        }
        // Hides the destinations area when the list is empty.
        SWTUtil.setVisible(destinations, computerComponents.size() > 0);
        layoutView(true);
    }

    // Event.Listener interface
    // ---------------------------------------

    @Override
    public void handleEvent(BackupDestination.Event.StartUsingEvent event) {
        // Re-sends row events to the listeners registered through addListener.
        sendEvent(event);
    }

    @Override
    public void handleEvent(BackupDestination.Event.ControlBackupDestinationEvent event) {
        sendEvent(event);
    }

    // *************************************************************************
    // ***** I N N E R   C L A S S E S *****************************************
    // *************************************************************************

    public interface Spacing {

        int BETWEEN_DESTINATIONS = 2;
    }

    public interface Event {

        /**
         * Lets callers listen to this portlet with the same listener type they would use for a
         * single row.
         */
        public interface Listener extends BackupDestination.Event.Listener {
        }
    }

    // com.renrilin.event.Event
    //----------------------------------------

    private static abstract class BackupDestinationsPortletEvent extends com.renrilin.event.Event {

        private static final long serialVersionUID = -5661644560869520903L;

        @SuppressWarnings("unused")
        public BackupDestinationsPortletEvent(Object source) {
            super(source);
        }
    }

    // com.renrilin.event.IEventSource
    //------------------------------------------------------

    public void addListener(IListener l) {
        // Registers the listener for this portlet's own event class and for the two row event
        // types that handleEvent re-sends.
        addListener(l, BackupDestinationsPortletEvent.class);
        addListener(l, BackupDestination.Event.StartUsingEvent.class);
        addListener(l, BackupDestination.Event.ControlBackupDestinationEvent.class);
    }

    public void handleEvent(SaveDestinationResponseMessage message) {
        // The response is passed unfiltered to every current row.
        for (BackupDestination d : computerComponents) {
            d.handleEvent(message);
        }
    }

}
