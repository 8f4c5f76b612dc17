/*
 * Extends the JFace checkbox tree viewer with two hooks. Painting of a tree cell is handed to the
 * label provider when that provider implements ICustomCellPainter. Children are loaded lazily:
 * expanding a FileTreeNode whose children are not loaded marks it as loading and publishes a
 * LoadTreeChildrenEvent to listeners registered through addListener. When a Model is given through
 * setInput, the viewer observes it and refreshes on every modelUpdate.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.interfaces.ICustomCellPainter;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.Model;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.Publisher;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

public class AppCheckboxTreeViewer extends CheckboxTreeViewer implements IModelObserver {
  private final Publisher publisher = new Publisher();
  protected IListener listener = new Listener(this);

  public AppCheckboxTreeViewer(Composite parent, int style) {
    super(parent, style);
    // PaintItem fires for each item and column, with event.index giving the column. The label
    // provider is looked up at paint time, so a provider set after construction still takes
    // effect. Only items the painter claims through isCustomCell are drawn.
    getTree().addListener(SWT.PaintItem, new org.eclipse.swt.widgets.Listener() {
      public void handleEvent(Event event) {
        IBaseLabelProvider provider = getLabelProvider();
        if (provider instanceof ICustomCellPainter) {
          ICustomCellPainter customPainter = (ICustomCellPainter) provider;
          TreeItem treeItem = (TreeItem) event.item;
          if (customPainter.isCustomCell(treeItem)) {
            customPainter.paintCustomCell(treeItem, event.gc, event.index, event.getBounds());
          }
        }
      }
    });

    addTreeListener(new ITreeViewerListener() {
      public void treeCollapsed(TreeExpansionEvent event) {
      }

      public void treeExpanded(TreeExpansionEvent event) {
        // Every tree element is cast to FileTreeNode, so any other element type makes this cast
        // throw ClassCastException.
        FileTreeNode node = (FileTreeNode) event.getElement();

        // only load children if we haven't already loaded them
        if (!node.isChildrenLoaded()) {
          // The loading flag is set before the event goes out and stays set until whoever handles
          // the event clears it.
          node.setLoadingChildren(true);
          sendEvent(new LoadTreeChildrenEvent(AppCheckboxTreeViewer.this, node));
        }
      }
    });
  }

  /**
   * When setting this.input we call super and add this tree viewer as an observer
   */
  public void setInput(Model input) {
    // This overloads rather than overrides the viewer's setInput(Object). Only calls made through
    // a Model-typed reference reach this method and register the observer.
    super.setInput(input);

    // observe the model for updates
    input.addObserver(this);
  }

  public void addListener(IListener eventListener, Class eventClassType) {
    publisher.addListener(eventListener, eventClassType);
  }

  public void removeListener(IListener eventListener) {
    publisher.removeListener(eventListener);
  }

  public void sendEvent(IEvent event) {
    publisher.send(event);
  }

  public IListener getListener() {
    return listener;
  }

  public void modelUpdate(Model model) {
    // A full refresh of the whole tree, whatever part of the model changed.
    refresh();
  }
}
