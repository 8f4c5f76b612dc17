/*
 * Builds a tree of folders on the service's computer from the service's replies. createControls
 * registers for the roots reply and asks for the roots; each LoadChildrenEvent from the viewer
 * asks for that folder's children, with responseProxy as the receiver and the path as context.
 * receiveMessage adds only the directories and then marks the parent as loaded. The OK button
 * follows whether the viewer has a path; submit stores that path and closes, and cancel stores
 * null and closes. Replies that arrive after the tree is disposed are ignored.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.tree.RemoteDirectoryViewer;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick a folder on the service's computer. The folders are fetched from the service
 * level by level as the user opens them. getResult() is the chosen folder, or null when cancelled.
 */
public class RemoteDirectoryDialog extends CPDialog implements RemoteDirectoryViewer.Event.Listener, FormEvent.Listener {

    private final String startPath;
    private RemoteDirectoryViewer viewer;
    private SubmitForm submit;
    private UIMessageReceiverProxy responseProxy;
    private String result;

    public RemoteDirectoryDialog(Shell parent, String id, String startPath) {
        super(parent, id);
        this.startPath = startPath;
        setText(getString("chooseFolder"));
    }

    @Override
    public Point getDefaultSize() {
        // Starting size, in pixels, of width 420 by height 460.
        return new Point(420, 460);
    }

    @Override
    public void createControls(AppComposite app) {
        // Built here because it needs the display; through it, the children replies reach
        // receiveMessage on the UI thread.
        responseProxy = new UIMessageReceiverProxy(this, app.getDisplay());
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.createLabel("chooseFolder.message");
        viewer = new RemoteDirectoryViewer(app);
        form.layout(viewer.getTree()).fill(true, true);
        viewer.addListener(getListener());
        submit = form.createSubmitRow("button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
        // OK stays off until a folder is selected.
        submit.setEnabled(false);
        final Services services = Services.getInstance();
        services.addListener(getListener(), GetRootPathsResponseMessage.class);
        getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Unregisters when the shell is disposed, so the services instance no longer
                // reaches the closed dialog.
                services.removeListener(getListener());
            }
        });
        // Sent only after the listener is registered, so the roots reply finds a listener in
        // place.
        services.getRootPaths();
    }

    public String getResult() {
        return result;
    }

    public void handleEvent(GetRootPathsResponseMessage msg) {
        if (viewer.getTree().isDisposed()) {
            return;
        }
        viewer.addRemotePath(new ArrayList<RemotePath>(msg.getRoots()));
        // The current folder, when known, is shown selected if it is among the roots.
        final RemotePath start = startPath == null ? null : viewer.getRemotePath(new Path(startPath, true).getComparePath());
        if (start != null) {
            viewer.setSelection(new StructuredSelection(start), true);
        }
    }

    public void receiveMessage(GetChildrenPathsResultMessage msg) {
        if (viewer.getTree().isDisposed()) {
            return;
        }
        // The context is the path string passed in the LoadChildrenEvent handler, which names the
        // folder these children belong to.
        final String parent = (String) msg.getContext();
        final List<RemotePath> dirs = new ArrayList<RemotePath>();
        for (RemotePath p : msg.getChildren()) {
            // Files are left out, because only folders can be chosen.
            if (p.isDirectory()) {
                dirs.add(p);
            }
        }
        viewer.addRemotePath(dirs);
        // Called even when dirs is empty, so a folder with no subfolders is still marked as
        // loaded.
        viewer.setChildrenLoaded(parent);
    }

    public void handleEvent(RemoteDirectoryViewer.Event.LoadChildrenEvent event) {
        Services.getInstance().getChildrenPaths(new Path(event.getPath(), true), responseProxy, event.getPath());
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(viewer.getPath() != null);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        // A null selection gives a null result, as a cancel does.
        result = viewer.getPath() == null ? null : Path.getSafePath(viewer.getPath());
        close();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }
}
