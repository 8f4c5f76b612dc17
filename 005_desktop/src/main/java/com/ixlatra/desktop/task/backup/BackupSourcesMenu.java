/*
 * Builds the popup menu of actions for incoming backup sources and keeps its share item's label
 * matched to this computer's backup code. The constructor creates the items in display order and
 * wires each one to one or two ActionManager actions. It then registers the menu as an observer of
 * the local ComputerModel, and a dispose listener removes that registration. Invite and share
 * items exist only for non-pro clients, so both fields are null otherwise and later uses check for
 * that. Labels come from getString, which tries menu-specific text keys first and falls back to
 * shared ones.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.i18n.Text;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class BackupSourcesMenu implements IModelObserver {

    /**
     * The local computer, read once at construction. Its backup code feeds the share label, and it
     * is the only model this menu observes.
     */
    private final ComputerModel myComputer;
    private final Menu menu;
    private final MenuItem invite;
    private final MenuItem share;
    private final MenuItem attach;
    private final MenuItem disable;
    private final MenuItem settings;

    public BackupSourcesMenu(Shell shell) {
        myComputer = SocialNetworkModel.getInstance().getMyComputer();

        menu = new Menu(shell, SWT.POP_UP);
        // Pro clients get no invite or share item. Both fields are set to null in the else branch
        // because final fields must be assigned on every path.
        if (!AppModel.getInstance().isProClient()) {
            invite = new MenuItem(menu, SWT.PUSH);
            invite.setText(getString("invite"));
            invite.setImage(CPImage.getImage("icon_friend"));
            invite.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Friends can be chosen inside the app only when the license marks this
                    // computer as a source and the main window has a destinations panel. Otherwise
                    // the invite page opens in a browser.
                    boolean destinationsAvailable = LicenseModel.getInstance().isSource()
                            && MainWindow.getInstance().getDestinationPanel() != null;
                    if (destinationsAvailable) {
                        ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                    } else {
                        ActionManager.run(new LaunchBrowserAction("url.invite", true));
                    }
                }
            });

            share = new MenuItem(menu, SWT.PUSH);
            final String code = myComputer.getBackupCode();
            // A null or empty backup code is passed as an empty string, so the share text always
            // receives its one format argument.
            final Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
            share.setText(getString("share", objects));
            share.setImage(CPImage.getImage("icon_backup_code"));
            share.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Shows the backup settings tab first, then opens the inbound dialog over it.
                    // The settings item runs the same pair in the same order.
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });
        } else {
            invite = null;
            share = null;
        }

        attach = new MenuItem(menu, SWT.PUSH);
        attach.setText(getString("attach"));
        attach.setImage(CPImage.getImage("icon_folder_removable_drive"));
        attach.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ActionManager.run(new AttachArchiveAction());
            }
        });

        disable = new MenuItem(menu, SWT.PUSH);
        disable.setText(getString("disable"));
        disable.setImage(CPImage.getImage("icon_disable"));
        disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });
        // Separates the action items from the settings item below.
        new MenuItem(menu, SWT.SEPARATOR);

        settings = new MenuItem(menu, SWT.PUSH);
        settings.setText(getString("settings"));
        settings.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                ActionManager.run(new ShowSettingsBackupInboundDialogAction());
            }
        });

        // This registration lets handleModelUpdate refresh the share label. The dispose listener
        // below removes it so the model stops calling into a disposed menu.
        myComputer.addObserver(this);

        menu.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                myComputer.removeObserver(BackupSourcesMenu.this);
            }

        });
    }

    public void setVisible(boolean visible) {
        // Skips a disposed menu, because calling setVisible on a disposed SWT widget throws.
        if (!menu.isDisposed()) {
            menu.setVisible(visible);
        }
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * An empty or null key yields '!' + key + '!'. A key starting with "!" is returned as literal
     * text without that first character. Otherwise "Backup.Sources.Menu." + key is looked up
     * first, and a result wrapped in '!' on both ends counts as not found, so the bare key is
     * tried. For example, getString("attach") uses the menu-specific text if it exists and
     * otherwise the text for "attach".
     */
    public String getString(String key, Object... objects) {
        if (!LangUtils.hasValue(key)) {
            return '!' + key + '!';
        } else if (key.startsWith("!")) {
            return key.substring(1);
        }

        Text txt = Text.getInstance();
        String result = txt.getString("Backup.Sources.Menu." + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) {
            result = txt.getString(key, objects);
        }
        return result;
    }

    /*
     * IModelObserver
     */

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // Only the local computer's updates matter here, and only while the share item exists and
        // is not disposed. Updates for any other computer are ignored.
        if ((share != null) && model.isSelf() && !share.isDisposed()) {
            // the backup code has changed
            final String code = model.getBackupCode();
            final Object[] objects = LangUtils.hasValue(code) ? new Object[] { code } : new Object[] { "" };
            final String txt = getString("share", objects);
            share.setText(txt);
        }
    }
}
