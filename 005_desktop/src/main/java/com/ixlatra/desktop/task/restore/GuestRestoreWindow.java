/*
 * Builds a resizable restore window for one user: the shell draws a background image its children
 * inherit, and a grid holds a logo above a bordered RestorePanel driven by a
 * RestorePanelController. open() places the fixed-size window centred on the parent shell, and
 * selectSource() resets the controller with the model's own computer as destination and the given
 * computer as source.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class GuestRestoreWindow extends AppWindow {

    /**
     * Initial size only; SWT.RESIZE lets the user change it later.
     */
    private static int WINDOW_WIDTH = 600;
    private static int WINDOW_HEIGHT = 610;

    private final RestorePanelController restorePanelController;

    private Shell parentShell;
    private final GridFormBuilder form;

    public GuestRestoreWindow(Shell parent, UserModel user) {
        super(parent.getDisplay(), SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        this.parentShell = parent;

        shell.setLayout(new FillLayout());
        // The title is formatted with the user's display name and is left unset when the lookup
        // gives no value.
        String title = getString("title", user.getDisplayName());
        if (LangUtils.hasValue(title)) {
            getShell().setText(title);
        }

        /*
         * Background
         */
        Image bgImage = CPImage.getImage("window_bg");
        shell.setBackgroundImage(bgImage);
        // INHERIT_FORCE makes children draw the shell's background, so the panel below sets its
        // own color.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        shell.setBackground(CPColor.BACKGROUND);

        /*
         * Main Composite
         */
        final AppComposite main = new AppComposite(shell);
        main.setLayout(new GridLayout());
        this.form = GridFormBuilder.createInstance(main);
        this.form.layout().compact().margin(12, 0, 12, 12);

        /*
         * Logo
         */
        final ImageWidget logo = new ImageWidget(main, CPImage.getImage("logo_main"), SWT.DOUBLE_BUFFERED);
        this.form.layout(logo).fill(true, false).align(SWT.RIGHT, -1);

        /*
         * Border
         */
        final GuestRestoreBorder border = new GuestRestoreBorder(main);
        final GridFormBuilder borderForm = GridFormBuilder.createInstance(border);
        borderForm.layout().margin(10, 10);
        this.form.layout(border).fill(true, true).indent(0, 6);

        final RestorePanel panel = new RestorePanel(border, user);
        panel.setBackground(CPColor.BACKGROUND);
        // INHERIT_NONE stops the panel's children from taking on its background.
        panel.setBackgroundMode(SWT.INHERIT_NONE);
        borderForm.layout(panel).fill(true, true);
        this.restorePanelController = new RestorePanelController(panel);
        panel.onShow(null);

    }

    @Override
    public void open() {
        /*
         * Window size and location
         */
        final Rectangle displayArea = this.parentShell.getClientArea();
        int w = GuestRestoreWindow.WINDOW_WIDTH;
        int h = GuestRestoreWindow.WINDOW_HEIGHT;
        // Centres the window within the parent's client area, offset from the parent's location: a
        // 1200x800 area gives wOffset 600 - 300 = 300 and hOffset 400 - 305 = 95, and a parent
        // smaller than the window gives negative offsets.
        int wOffset = displayArea.width / 2 - w / 2;
        int hOffset = displayArea.height / 2 - h / 2;
        int x = this.parentShell.getLocation().x + wOffset;
        int y = this.parentShell.getLocation().y + hOffset;
        super.open(new Rectangle(x, y, w, h));
    }

    public void selectSource(Long srcGuid) {
        // The destination is always the computer returned by getMyComputer, and srcGuid is passed
        // on unchanged.
        final long dstGuid = ComputerListModel.getInstance().getMyComputer().getGuid();
        this.restorePanelController.reset(dstGuid, srcGuid);
    }
}
