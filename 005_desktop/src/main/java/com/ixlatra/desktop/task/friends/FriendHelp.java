/*
 * Shows a titled three-step help list whose links open a browser at the clicked link target, open
 * the backup settings tab followed by its inbound dialog, or start attaching an archive. The
 * second step's text is formatted with the application name and the local computer's backup code.
 * The initial code is read from the social network model's computer, while updates come from
 * observing the computer list model's computer and reformat that link when the code changes. The
 * observer is removed on dispose, and main shows the panel in a standalone window.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.desktop.CPDTextNames;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class FriendHelp extends AppComposite implements IModelObserver {

	private final CPGridFormBuilder form;
	private final GridFormBuilder listForm;
	private final Link helpStep2;
	private final Link helpStep3;
	/**
	 * Last code applied to step two, compared in handleModelUpdate to skip identical updates.
	 */
	private String backupCode;

	public FriendHelp(AppComposite parent) {
		super(parent, CPDTextNames.FRIENDS, SWT.NONE);
		final FriendHelp self = this;
		final String appName = getString("application.name");

		form = new CPGridFormBuilder(this);
		form.layout().compact().spacing(4, 15);
		Label lbl = form.createLabel("helpTitle", appName);
		lbl.setFont(CPFont.TASK_TAB);
		lbl.setForeground(AppModel.getInstance().isProClient() ? CPColor.LORBETEC_LOGIN_TITLE_BLUE: CPColor.LORBETEC_LOGIN_TITLE_GREEN);

		lbl = form.createLabel("helpDescription", appName);
		form.layout(lbl).fill(true, false);

		// Two-column grid: each step adds its number label and then its link, so creation order
		// decides the column placement.
		listForm = form.createForm(2);

	    lbl = listForm.createLabel("Global.list.one");
	    // Top alignment keeps the number level with the first line when the link text wraps.
	    listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
	    final Link lnk = listForm.createLink("helpStep1", appName);
		lnk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The event text carries the target of the anchor that was clicked inside the
				// link.
				ActionManager.run(new LaunchBrowserAction(e.text, true));
			}
		});
		listForm.layout(lnk).fill(true, false);

		backupCode = SocialNetworkModel.getInstance().getMyComputer().getBackupCode();
		// Both branches pass two arguments so the message always gets the same shape; with no code
		// it becomes {appName, ""}.
		Object[] objects = LangUtils.hasValue(backupCode) ? new Object[] { appName, backupCode } : new Object[] { appName, "" };
        lbl = listForm.createLabel("Global.list.two");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
		helpStep2 = listForm.createLink("helpStep2", objects);
		helpStep2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the settings panel on its Backup tab before showing the inbound dialog.
				ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
				ActionManager.run(new ShowSettingsBackupInboundDialogAction());
			}
		});
		listForm.layout(helpStep2).fill(true, false);

        lbl = listForm.createLabel("Global.list.three");
        listForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP);
		helpStep3 = listForm.createLink("helpStep3");
		helpStep3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ActionManager.run(new AttachArchiveAction());
			}
		});
		listForm.layout(helpStep3).fill(true, false);

		listForm.layout().compact().spacing(4, 15);
		form.layout(listForm).fill(true, false);

		// Forces a layout of all descendants so the newly created labels and links are sized at
		// once.
		layout(true, true);

		// Registered only after listForm and helpStep2 exist, because the update handler uses
		// both.
		ComputerListModel.getInstance().getMyComputer().addObserver(this);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Looks the computer up again at dispose time and unregisters from that instance.
				ComputerListModel.getInstance().getMyComputer().removeObserver(self);
			}
		});
	}

	// Testing...

	public static void main(String[] args) {
		// The constructor calls getString and AppModel.getInstance, so text and the app model are
		// set up before the panel is built.
		Text.setInstance(CPText.getTextInstance());
		new AppModel();

		final AppComposite app = AppComposite.createApp();
		CPGridFormBuilder form = new CPGridFormBuilder(app);
		final FriendHelp help = new FriendHelp(app);
		form.layout(help).fill(true, false);
		app.getShell().setSize(400, 300);
		app.run();
	}

	public void handleModelUpdate(ComputerModel model) {
		// Updates for any computer other than the local one are ignored.
		if (model.isSelf()) {
			String code = model.getBackupCode();
			if ( !LangUtils.equals(code, backupCode)) {
				backupCode = code;
				String appName = getString("application.name");
				Object[] objects = LangUtils.hasValue(code) ? new Object[] { appName, backupCode } : new Object[] { appName, "" };
				// Formats with the same key and argument shape as the constructor, e.g. a cleared
				// code gives {appName, ""}.
				String txt = listForm.getString("helpStep2", objects);
				SWTUtil.setText(helpStep2, txt);
			}
		}
	}

}
