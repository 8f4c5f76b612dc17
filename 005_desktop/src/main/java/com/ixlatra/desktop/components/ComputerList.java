/*
 * A scrolling one-column table of computers that mirrors the shared ComputerListModel, filtered
 * and sorted, and tells its own SelectionListener objects which computer is selected. It observes
 * the list model to rebuild rows, and each listed ComputerModel to redraw when that computer
 * changes. The dispose listener detaches from all of them. Rows show the display name, a marker
 * for the local computer, and a green or gray icon by connection state. Clicking the selected row
 * again clears the selection, and every change is reported to listeners, with null meaning nothing
 * is selected.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ComputerList extends ScrolledComposite implements IModelObserver {
    private static final Logger log = Logger.getLogger(ComputerList.class.getName());

    /**
     * Last computer chosen by a click; selectComputer resets it to null, and getSelected reads the
     * table instead.
     */
    private ComputerModel selected = null;
    private final TableViewer tableViewer;
    /**
     * Current filtered, sorted rows and also the viewer's input; add registers this list as an
     * observer on each entry.
     */
    private final List<ComputerModel> computers = new ArrayList<ComputerModel>();
    private IComputerListFilter filter;
    /**
     * Holds the nested ComputerList.SelectionListener interface, not the SWT one.
     */
    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public ComputerList(AppComposite parent) {
        this(parent, null);
    }

    public ComputerList(Composite parent, String id) {
        super(parent, SWT.BORDER | SWT.V_SCROLL);
        final ComputerList self = this;

        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        setExpandHorizontal(true);
        setExpandVertical(true);

        // SINGLE keeps at most one row selected, which the toggle logic and getSelected rely on.
        tableViewer = new TableViewer(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.RESIZE);
        tableViewer.setContentProvider(new ContentProvider());
        tableViewer.setLabelProvider(new LabelProvider());
        // The live list object is the input, so later changes to it appear after
        // tableViewer.refresh.
        tableViewer.setInput(computers);
        
        Table table = tableViewer.getTable();
        table.setFont(CPFont.DEFAULT);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Object o = e.item;
                TableItem ti = (TableItem) o;
                ComputerModel computer = (ComputerModel) ti.getData();
                // A null item, or the same guid as the current selection, counts as a second click
                // on the selected row and clears it.
                if (computer == null || self.selected != null && self.selected.getGuid() == computer.getGuid()) {
                    // deselected
                    self.tableViewer.getTable().deselectAll();
                    self.selected = null;
                } else {
                    self.selected = computer;
                }

                // Listeners hear about both new selections and clears, with null for a clear.
                for (SelectionListener l : listeners) {
                    l.handleComputerSelected(self.selected);
                }
            }
        });

        // The table is the scrolled content; setMinSize after each rebuild sets how far it
        // scrolls.
        setContent(table);

        // create a single column
        TableColumn column = new TableColumn(table, SWT.LEFT);
        // One wide fixed column; headers are hidden, so only its rows show.
        column.setWidth(1000);

        // Model updates can arrive any time after this registration; the dispose listener undoes
        // it.
        ComputerListModel.getInstance().addObserver(this);

        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().removeObserver(self);
                for (ComputerModel c : self.computers) {
                    c.removeObserver(self);
                }
            }
        });
    }

    /**
     * Checks only the filtered rows, not the whole model.
     */
    public boolean hasComputer(long guid) {
        for (ComputerModel c : this.computers) {
            if (guid == c.getGuid()) {
                return true;
            }
        }
        return false;
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Rebuilds rows from a copy of the model's list. Entries the filter rejects are dropped, the
     * rest are sorted by their natural order, and nothing happens when the result equals the
     * current list. Otherwise observers move from the old entries to the new ones, the viewer
     * refreshes and the scroll size is recomputed. Example: model A, B, C with a filter that
     * rejects B gives A, C; if the table already holds A, C, the method returns early.
     */
    public void handleModelUpdate(ComputerListModel model) {
        List<ComputerModel> all = model.getComputerModelsClone();
        List<ComputerModel> modelComputers = new ArrayList<ComputerModel>();
        for (ComputerModel c : all) {
            if (this.filter != null && !this.filter.isIncluded(c)) {
                continue;
            }
            modelComputers.add(c);
        }
        // Sorting before the equals check makes the comparison independent of the model's order.
        Collections.sort(modelComputers);

        if (modelComputers.equals(this.computers)) {
            return; // no changes
        }

        log.fine("REBUILD Friend Available Destinations - " + modelComputers.size()); //$NON-NLS-1$

        // dereference current computers
        while (!this.computers.isEmpty()) {
            this.computers.remove(0).removeObserver(this);
        }
        // add new computers
        for (ComputerModel cm : modelComputers) {
            add(cm);
        }

        // refresh view
        this.tableViewer.refresh(true);
        Table table = this.tableViewer.getTable();
        this.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // check for removal of selected
        int index = this.tableViewer.getTable().getSelectionIndex();
        if (index < 0) {
            selectComputer(-1L);
        }
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<ComputerModel> getComputers() {
        return computers;
    }

    private void add(ComputerModel c) {
        this.computers.add(c);
        c.addObserver(this);
    }

    /**
     * A change to one computer, such as its connection state, only needs labels and icons redrawn.
     */
    public void handleModelUpdate(ComputerModel model) {
        this.tableViewer.refresh(true);
    }

    public int size() {
        return this.computers.size();
    }

    public boolean isEmpty() {
        return this.computers.isEmpty();
    }

    /**
     * Answers from the table's current row, not from the selected field.
     */
    public ComputerModel getSelected() {
        int index = this.tableViewer.getTable().getSelectionIndex();
        if (index < 0) {
            return null;
        }
        TableItem item = this.tableViewer.getTable().getItem(index);
        Object data = item.getData();
        return (ComputerModel) data;
    }

    /**
     * Clears the table selection first, then selects the first row whose guid matches when guid is
     * positive. Each listener is called exactly once, with the match or with null. Example:
     * selectComputer(-1L) skips the search and reports null.
     */
    public void selectComputer(long guid) {
        Table table = tableViewer.getTable();
        table.deselectAll();
        this.selected = null;
        if (guid > 0L) {
            TableItem[] items = table.getItems();
            for (TableItem item : items) {
                ComputerModel computer = (ComputerModel) item.getData();
                if (computer.getGuid() == guid) {
                    table.setSelection(item);
                    for (SelectionListener l : listeners) {
                        l.handleComputerSelected(computer);
                    }
                    return;
                }
            }
        }

        // none selected
        for (SelectionListener l : listeners) {
            l.handleComputerSelected(null);
        }
    }

    public void setFilter(IComputerListFilter filter) {
        this.filter = filter;
    }

    public IComputerListFilter getFilter() {
        return filter;
    }

    public interface SelectionListener {
        void handleComputerSelected(ComputerModel computer);
    }

    public interface IComputerListFilter {
        public boolean isIncluded(ComputerModel computer);
    }

    public class ContentProvider implements IStructuredContentProvider {

        /**
         * Turns the input collection, the computers list, into the row array.
         */
        public Object[] getElements(Object element) {
            Collection elements = (Collection) element;
            return elements.toArray();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
        }
    }

    /**
     * Returns null colours, so rows keep the table's inherited background and default foreground.
     */
    public class LabelProvider extends org.eclipse.jface.viewers.LabelProvider implements ITableLabelProvider,
            ITableColorProvider {

        public String getColumnText(Object item, int column) {
            ComputerModel cm = (ComputerModel) item;
            // The local computer gets a space and the localized "Global.thisOne" text after its
            // name.
            String thisOne = cm.isSelf() ? " " + CPText.getString("Global.thisOne") : ""; //$NON-NLS-1$ //$NON-NLS-2$
            return cm.getDisplayName() + thisOne;
        }

        public Image getColumnImage(Object item, int col) {
            ComputerModel cm = (ComputerModel) item;
            String iconName = cm.isConnected() ? "computer_dot_green" : "computer_dot_gray"; //$NON-NLS-1$ //$NON-NLS-2$
            return CPImage.getImage(iconName);
        }

        public Color getBackground(Object item, int col) {
            return null;
        }

        public Color getForeground(Object item, int col) {
            return null;
        }
    }
}
