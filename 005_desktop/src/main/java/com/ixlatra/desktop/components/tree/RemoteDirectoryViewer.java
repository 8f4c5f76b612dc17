/*
 * A bordered, single-selection tree of remote directories whose children load on demand. Expanding
 * a node whose children are not yet loaded marks it as loading in the content provider and
 * publishes a LoadChildrenEvent for that node. Results come back through addRemotePath and
 * setChildrenLoaded, which forward to the same content provider. On each SWT.PaintItem the label
 * provider's custom painter draws over placeholder rows. Selection is reduced to the selected
 * node's compare path, and a FormEvent.ModifyEvent is published only when that path changes.
 */
package com.ixlatra.desktop.components.tree;

import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class RemoteDirectoryViewer extends TreeViewer {

    /**
     * Groups the event this viewer raises with a listener contract that has one handleEvent
     * overload for it.
     */
    public interface Event {

        public static class LoadChildrenEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 144125109639195817L;

            /**
             * Taken from getComparePath at construction, so listeners get the path as a plain
             * string along with the RemotePath source.
             */
            private final String path;

            public LoadChildrenEvent(RemotePath remotePath) {
                super(remotePath);
                this.path = remotePath.getComparePath();
            }

            public String getPath() {
                return path;
            }
        }

        public interface Listener {

            public void handleEvent(LoadChildrenEvent event);

        }

    }

    /**
     * One publisher carries both LoadChildrenEvent and ModifyEvent; listeners register through
     * addListener below.
     */
    private final Publisher publisher = new Publisher();
    /**
     * Compare path of the selected RemotePath, or null when the selection is empty or its first
     * element is not a RemotePath; returned by getPath.
     */
    private String selected;

    public RemoteDirectoryViewer(final Composite parent) {
        super(parent, SWT.BORDER | SWT.SINGLE);

        final RemoteDirectoryViewer self = this;

        // Both providers are set before setInput at the end of the constructor, because the viewer
        // needs them to build the tree from the input.
        this.setContentProvider(new RemoteDirectoryContentProvider());
        this.setLabelProvider(new RemoteDirectoryLabelProvider());

        // On SWT.PaintItem draw the loading text if a LoadingNode item
        this.getTree().addListener(SWT.PaintItem, new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                // The provider is looked up on every paint rather than cached, so a label provider
                // set later is still used; a provider that does not implement ICustomCellPainter
                // leaves the row to default drawing.
                final IBaseLabelProvider provider = getLabelProvider();
                if (provider instanceof ICustomCellPainter) {
                    final ICustomCellPainter customPainter = (ICustomCellPainter) provider;

                    final TreeItem treeItem = (TreeItem) event.item;

                    if (customPainter.isCustomCell(treeItem)) {
                        // event.index is passed as the mask; the label provider set above ignores
                        // it and draws the loading text at the cell's left edge, 2 pixels down.
                        customPainter.paintCustomCell(treeItem, event.gc, event.index, event.getBounds());
                    }
                }
            }
        });

        this.addTreeListener(new ITreeViewerListener() {

            public void treeCollapsed(TreeExpansionEvent event) {
            }

            public void treeExpanded(final TreeExpansionEvent event) {
                final Object node = event.getElement();

                // Assumes the content provider set in the constructor; a different provider type
                // would throw ClassCastException here.
                final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) self.getContentProvider();

                final boolean childrenLoaded = cp.isChildrenLoaded(node);
                // Only unloaded nodes send a request, so re-expanding a loaded node sends nothing;
                // the node is cast to RemotePath, so every expandable element must be one.
                if (!childrenLoaded) {
                    cp.setLoadingChildren(node);
                    self.sendEvent(new Event.LoadChildrenEvent((RemotePath) node));
                }

            }
        });

        this.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent e) {
                // Kept so the new value can be compared after the update; selecting the same
                // folder again, for example, yields the same compare path and sends no event.
                String previousSelected = self.selected;
                if (e.getSelection().isEmpty()) {
                    self.selected = null;
                } else if (e.getSelection() instanceof IStructuredSelection) {
                    final IStructuredSelection selection = (IStructuredSelection) e.getSelection();
                    final Object o = selection.getFirstElement();
                    if (o instanceof RemotePath) {
                        final RemotePath path = (RemotePath) o;
                        self.selected = path.getComparePath();
                    } else {
                        self.selected = null;
                    }
                }
                // The ModifyEvent wraps the JFace SelectionChangedEvent itself.
                if (!LangUtils.equals(previousSelected, self.selected)) {
                    self.sendEvent(new FormEvent.ModifyEvent(e));
                }
            }
        });

        // The viewer itself is passed as the input root; the content provider decides which
        // top-level nodes that yields.
        this.setInput(this);
        this.expandAll();

    }

    /**
     * Returns a compare path string, not a RemotePath, and null when no RemotePath is selected.
     */
    public String getPath() {
        return this.selected;
    }

    /**
     * This method and the three below cast the content provider and delegate to it, so they all
     * share the state of the provider set in the constructor.
     */
    public void clear() {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        cp.clear();
    }

    public void addRemotePath(List<RemotePath> children) {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        cp.addRemotePath(children);
    }

    public void setChildrenLoaded(final String nodePath) {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        cp.setChildrenLoaded(nodePath);
    }

    public RemotePath getRemotePath(final String nodePath) {
        final RemoteDirectoryContentProvider cp = (RemoteDirectoryContentProvider) this.getContentProvider();
        return cp.getRemotePath(nodePath);
    }

    
    /**
     * Event handling
     */
    public void sendEvent(IEvent event) {
        this.publisher.send(event);
    }

    /**
     * With no classes given, the listener is subscribed to both event types this viewer sends; any
     * classes given replace that default rather than adding to it.
     */
    public void addListener(IListener listener, Class... eventClassTypes) {
        if (eventClassTypes.length > 0) {
            this.publisher.addListener(listener, eventClassTypes);
        } else {
            this.publisher.addListener(listener, Event.LoadChildrenEvent.class, FormEvent.ModifyEvent.class);
        }
    }

}
