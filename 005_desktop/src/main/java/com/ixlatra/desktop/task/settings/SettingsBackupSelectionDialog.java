/*
 * A dialog that fills its form with a BackupFileSelectionComponent and closes when that component
 * sends its close event. Its default size is a fixed width and a height taken from the parent's
 * client area.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.BackupFileSelectionComponent;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupSelectionDialog extends CPDialog
		implements BackupFileSelectionComponent.Event.Listener {

	private static final int WIDTH = 450;

	public SettingsBackupSelectionDialog(Shell parent) {
		super(parent, "Settings.Backup.Selection", 67632);
	}

	@Override
	public void createControls(AppComposite app) {
		CPGridFormBuilder form = new CPGridFormBuilder(app);
		BackupFileSelectionComponent selection = new BackupFileSelectionComponent(app);
		// Routes the component's events to this dialog, so the close event below reaches
		// handleEvent.
		selection.addListener(getListener());
		form.layout(selection).fill(true, true);
	}

	@Override
	public void handleEvent(BackupFileSelectionComponent.Event.CloseBackupFileSelectionEvent event) {
		close();
	}

	@Override
	public Point getDefaultSize() {
		Rectangle displayArea = getParent().getClientArea();

		// For example, a parent client area 800 high gives a default size of 450 by 750.
		return new Point(WIDTH, displayArea.height - 50);
	}

}
