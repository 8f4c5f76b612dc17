/*
 * Edits a list of pattern strings in a table and tracks whether it differs from a saved baseline.
 * patterns is the working copy and saved is the last list handed to update(); isModified compares
 * them by content and by order. Every change to patterns ends in refresh(), which rebuilds all
 * rows, turns remove off and notifies each modify listener with a ModifyEvent whose widget is this
 * composite. Row i always shows patterns[i], which the remove button relies on.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The list of exclusion patterns being edited, compared with the saved list. A suffix is kept as
 * an escaped pattern and shown as typed; a regular expression is shown as it is. Modify listeners
 * hear every change to the list.
 */
public class RegExList extends AppComposite {

    private final Table table;
    private final Button remove;
    private final List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

    /**
     * Replaced on each update(); it never becomes null.
     */
    private List<String> saved = new ArrayList<String>();
    private final List<String> patterns = new ArrayList<String>();

    public RegExList(Composite parent) {
        super(parent, SWT.NONE);
        final GridFormBuilder form = new GridFormBuilder(this);
        form.layout().compact().spacing(0, 4);

        table = new Table(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION);
        table.setFont(CPFont.DEFAULT);
        form.layout(table).fill(true, true);

        remove = form.createButton("button.remove");
        remove.setEnabled(false);
        // Remove is on only while at least one row is selected.
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                remove.setEnabled(table.getSelectionCount() > 0);
            }
        });
        remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final int[] selected = table.getSelectionIndices();
                // Removal goes from the last selection index back. With ascending indices such as
                // [1, 3], removing 3 before 1 keeps index 1 pointing at the same entry; forward
                // order would shift the entry at 3 to 2.
                for (int i = selected.length - 1; i >= 0; i--) {
                    patterns.remove(selected[i]);
                }
                refresh();
            }
        });
    }

    /**
     * Takes the saved list. The list being edited follows it when changes are discarded or when
     * there are none.
     */
    public void update(boolean discardChanges, PatternList savedList) {
        // Decided before saved is replaced, because isModified() has to compare against the old
        // baseline. Kept edits are not refreshed, so listeners hear nothing even though
        // isModified() may now answer differently.
        final boolean follow = discardChanges || !isModified();
        // Copied into a new list, so the baseline is never the list object that savedList returns;
        // a null savedList gives an empty baseline.
        saved = savedList == null ? new ArrayList<String>() : new ArrayList<String>(savedList.getPatternStrings());
        if (follow) {
            patterns.clear();
            patterns.addAll(saved);
            refresh();
        }
    }

    /**
     * Adds a suffix (escaped) or a regular expression, unless it is already listed.
     */
    public void add(String text, boolean regex) {
        // Duplicates are checked in stored form, so a suffix is compared after it is escaped.
        final String pattern = regex ? text : PatternList.escape(text);
        if (!patterns.contains(pattern)) {
            patterns.add(pattern);
            refresh();
        }
    }

    public boolean isModified() {
        return !patterns.equals(saved);
    }

    public PatternList getValue() {
        final PatternList list = new PatternList();
        // Patterns are given in table order.
        list.setPatterns(patterns.toArray(new String[patterns.size()]));
        return list;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        // While the row is disabled, remove stays off even when rows are selected.
        remove.setEnabled(enabled && table.getSelectionCount() > 0);
    }

    public void addModifyListener(ModifyListener l) {
        modifyListeners.add(l);
    }

    private void refresh() {
        table.removeAll();
        for (String p : patterns) {
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setText(PatternList.isEscaped(p) ? PatternList.unescape(p) : p);
        }
        // The rebuilt table has no selection, so remove has nothing to act on.
        remove.setEnabled(false);
        final Event e = new Event();
        e.widget = this;
        e.display = getDisplay();
        final ModifyEvent event = new ModifyEvent(e);
        // Iterates over a copy, so a listener that adds listeners cannot break the loop.
        for (ModifyListener l : new ArrayList<ModifyListener>(modifyListeners)) {
            l.modifyText(event);
        }
    }
}
