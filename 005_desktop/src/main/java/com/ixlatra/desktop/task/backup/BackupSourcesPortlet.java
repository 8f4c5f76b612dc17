/*
 * Shows the incoming backup sources as a titled group. The group holds one row per source
 * computer, or a help panel of icon-and-link actions when there are none. It observes the social
 * model, the local computer and each listed source computer. Local-computer updates only refresh
 * the backup-code link text, while any other update runs buildComputersForm. buildComputersForm
 * rebuilds rows only when the sorted set of sources changed, then always reruns layoutControls to
 * switch between the row list and the help panel. The popup actions come from a BackupSourcesMenu
 * shared by the group, the row area and a drop-down button.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupSourcesPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = Logger.getLogger(BackupSourcesPortlet.class.getName());
    /**
     * The widget id joins the two simple class names with a dot:
     * "BackupPanel.BackupSourcesPortlet".
     */
    private static final String ID = BackupPanel.class.getSimpleName() + "." + BackupSourcesPortlet.class.getSimpleName();

    private final AppModel appModel;
    private final SocialNetworkModel social; // cached
    /**
     * The enclosing panel. layoutView(true) relays it out, and each BackupSourceLine receives it.
     */
    private final AppComposite parentPanel;
    private final GridFormBuilder form;
    /**
     * Holds one BackupSourceLine per listed source. helpForm holds the help links shown instead
     * when there are none.
     */
    private final GridFormBuilder sourcesForm;
    private final BackupSourcesMenu menu;
    private final ImageButton menuButton;

    private final CPFormBuilder helpForm;

    // we only add these if !isProClient
    private final Label iIcon;
    private final Link invite;
    private final Label bcIcon;
    private final Link backupCode;

    private final Label attachIcon;
    private final Link attach;
    private final Label dIcon;
    private final Link disable;

    /**
     * The rows currently shown, in the sorted order of their computers, with child computers left
     * out. Each row's computer stays observed by this portlet until the next rebuild removes it.
     */
    private final List<BackupSourceLine> computers = new ArrayList<BackupSourceLine>();

    public BackupSourcesPortlet(AppComposite parent, AppComposite panel, AppModel app) {
        super(parent, ID, parent.getStyle());
        appModel = app;
        social = app.getSocial();
        // The constructor does not call buildComputersForm, so computers stays empty and the help
        // panel shows until the first model update arrives.
        social.addObserver(this);
        social.getMyComputer().addObserver(this);

        parentPanel = panel;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        // One menu instance serves three places: the group's own popup, the source rows' popup set
        // below, and the menu button.
        menu = new BackupSourcesMenu(getShell());
        setMenu(menu.getMenu());

        CPGridFormBuilder parentForm = new CPGridFormBuilder(this);
        parentForm.layout().compact();

        menuButton = parentForm.createImageButton(CPImage.getButtonSkin("icon_down"));
        menuButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                menu.setVisible(true);
            }
        });
        // Pins the drop-down button to the top-right corner. layoutControls shows it only while
        // sources exist.
        parentForm.layout(menuButton).align(SWT.END, SWT.TOP);

        form = parentForm.createForm(1);
        parentForm.layout(form).fill(true, true);

        // Row container. It shares the group's popup menu so right-clicks between rows open the
        // same actions.
        sourcesForm = form.createForm(1);
        sourcesForm.getComposite().setMenu(getMenu());

        helpForm = new CPFormBuilder(form.createChild());

        if (!appModel.isProClient()) {
            iIcon = helpForm.createLabel();
            iIcon.setImage(CPImage.getImage("icon_friend"));
            invite = helpForm.createLink("none");
            invite.setFont(CPFont.DEFAULT);
            invite.setForeground(CPColor.SOFT_BLACK_TEXT);
            invite.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    boolean destinationsAvailable = LicenseModel.getInstance().isSource()
                            && MainWindow.getInstance().getDestinationPanel() != null;
                    if (destinationsAvailable) {
                        ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                    } else {
                        // For an SWT Link, e.text is the href of the clicked anchor, or its text
                        // when there is no href. That string is passed on as the browser action's
                        // target.
                        ActionManager.run(new LaunchBrowserAction(e.text, true));
                    }
                }
            });

            bcIcon = helpForm.createLabel();
            bcIcon.setImage(CPImage.getImage("icon_backup_code"));
            final String code = social.getMyComputer().getBackupCode();
            // As in the menu, a missing backup code becomes "" so the link text always gets its
            // format argument.
            final Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
            backupCode = helpForm.createLink("backupCode", objects);
            backupCode.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });
            backupCode.setFont(CPFont.DEFAULT);
            backupCode.setForeground(CPColor.SOFT_BLACK_TEXT);
        } else {
            iIcon = null;
            invite = null;
            bcIcon = null;
            backupCode = null;
        }

        attachIcon = helpForm.createLabel();
        attachIcon.setImage(CPImage.getImage("icon_folder_removable_drive"));
        attach = helpForm.createLink("attach");
        attach.setFont(CPFont.DEFAULT);
        attach.setForeground(CPColor.SOFT_BLACK_TEXT);
        attach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new AttachArchiveAction());
            }
        });

        dIcon = helpForm.createLabel();
        dIcon.setImage(CPImage.getImage("icon_disable"));
        disable = helpForm.createLink("disable");
        disable.setFont(CPFont.DEFAULT);
        disable.setForeground(CPColor.SOFT_BLACK_TEXT);
        disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });

        layoutControls();
    }

    public void layoutControls() {
        // This method is rerun after every list check, so it reapplies all layout settings from
        // scratch rather than relying on earlier state.
        form.layout().margin(15, 5, 15, 20).spacing(2);

        int spacing = CPLayout.SPACING_TEXT + 6;
        sourcesForm.layout().compact().spacing(spacing);
        // The include(false) set here is overridden a few lines down by include(sourcesExist).
        form.layout(sourcesForm).fill(true, false).include(false);
        // sourcesExist decides the whole view: with rows, the menu button and sourcesForm show and
        // helpForm is excluded. Without rows, only helpForm shows.
        boolean sourcesExist = LangUtils.hasElements(computers);
        menuButton.setVisible(sourcesExist);
        form.layout(sourcesForm).include(sourcesExist);
        form.layout(helpForm).include(!sourcesExist).fill(true, false);
        helpForm.layout().compact();
        helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        if (!sourcesExist) {
            // With the non-pro links present, the help panel stacks invite at the top, the backup
            // code 8 pixels below it, attach 8 below that and disable 8 below attach. When the
            // backup-code link is absent, attach moves to the top edge instead.
            if (invite != null) {
                final boolean showInvite = !appModel.isProClient();
                helpForm.layout(iIcon).include(showInvite).leftEdge(invite);
                helpForm.layout(invite).include(showInvite).after(iIcon, null).topEdge();
                helpForm.layout(bcIcon).include(true).leftEdge(backupCode);
                helpForm.layout(backupCode).include(true).after(bcIcon, null).top(new FormAttachment(invite, 8, SWT.BOTTOM)).rightEdge();
            }
            helpForm.layout(attachIcon).leftEdge(attach);
            if (backupCode != null) {
                helpForm.layout(attach).after(attachIcon, null).top(new FormAttachment(backupCode, 8, SWT.BOTTOM));
            } else {
                helpForm.layout(attach).after(attachIcon, null).topEdge();
            }
            helpForm.layout(dIcon).leftEdge(disable);
            helpForm.layout(disable).after(dIcon, null).top(new FormAttachment(attach, 8, SWT.BOTTOM));
        }
        layoutView(true);
    }

    /**
     * Relayouts this group and all descendants, flushing cached sizes. When panel is true, it also
     * relayouts the enclosing panel so a changed height propagates.
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel) {
            parentPanel.layout(true, true);
        }
    }

    /*
     * IModelObserver
     */

    @Override
    public void handleModelUpdate(SocialNetworkModel model) {
        buildComputersForm();
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Local-computer changes touch only the backup-code link. Any other computer's change may
        // alter the source list, so it triggers a rebuild check.
        if (model.isSelf()) {
            if (backupCode != null) {
                // the backup code has changed
                final String code = model.getBackupCode();
                final Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
                final String txt = helpForm.getString("backupCode", objects);
                SWTUtil.setText(backupCode, txt);
            }
        } else {
            buildComputersForm();
        }
    }

    @Override
    public void handleModelUpdate(UserModel model) {
        buildComputersForm();
    }

    /*
     * Private
     */

    private void buildComputersForm() {
        // create clones and sort them
        final List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        // Works on a cloned list and keeps only source computers other than this one, then sorts
        // by ComputerModel's natural order so positions can be compared.
        final List<ComputerModel> modelComputerList = social.getComputers().getComputerModelsClone();
        for (ComputerModel cm : modelComputerList) {
            if (cm.isSource() && !cm.isSelf()) {
                computerList.add(cm);
            }
        }
        Collections.sort(computerList);

        // check if computers have changed
        boolean changed = computers.size() != computerList.size();
        if (!changed) {
            for (int i = 0; !changed && i < computers.size(); i++) {
                ComputerModel current = computers.get(i).getComputer();
                ComputerModel proposed = computerList.get(i);
                changed |= current.getGuid() != proposed.getGuid();
            }
        }

        if (changed) {
            // rebuild the list
            log.fine("REBUILD Backup Sources list - " + computers.size());

            // clean up existing
            for (BackupSourceLine component : computers) {
                // Old rows' computers are unregistered before their rows are disposed, so stale
                // models stop notifying this portlet.
                component.getComputer().removeObserver(this);
                if (!component.isDisposed()) {
                    component.dispose();
                }
            }
            computers.clear();

            // recreate
            for (ComputerModel cm : computerList) {
                // Child computers get no row and are not observed.
                if (cm.isChild()) {
                    // skip children
                    continue;
                }
                cm.addObserver(this);
                BackupSourceLine row = new BackupSourceLine(sourcesForm, parentPanel, cm, social.getMyUser(), appModel);
                sourcesForm.layout(row).fill(true, false);
                row.addListener(getListener());
                computers.add(row);
            }
        }
        // Runs even when nothing changed, so visibility and layout are recomputed on every model
        // update.
        layoutControls();
    }

}
