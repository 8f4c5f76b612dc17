package com.ixlatra.desktop.components;

import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The column of tasks at the left of the main window, one row per task panel, in the order they
 * were added. Clicking a task sends that panel's show event to this list's listeners; the row of
 * the shown task is highlighted (see handleEvent(TaskSelectedEvent)).
 */
public class TaskList extends AppComposite {

    private static final Logger log = Logger.getLogger(TaskList.class.getName());

    /** the height of a row, matching the tab stub of the detail area */
    private static final int TASK_HEIGHT = 38;

    private final List<TaskPanel> panels = new ArrayList<TaskPanel>();
    private final List<Label> rows = new ArrayList<Label>();
    private boolean shadowOn = true;
    private int selected = -1;

    public TaskList(Composite parent) {
        super(parent, TaskList.class.getSimpleName(), SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        setLayout(layout);
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (shadowOn) {
                    final Rectangle r = getClientArea();
                    e.gc.setForeground(CPColor.HORIZONTAL_RULE);
                    e.gc.drawLine(r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height);
                }
            }
        });
    }

    public void setShadowOn(boolean shadowOn) {
        this.shadowOn = shadowOn;
        redraw();
    }

    public void addTaskPanel(final TaskPanel panel) {
        final Label row = new Label(this, SWT.NONE);
        row.setText("  " + panel.getTaskName());
        row.setFont(CPFont.TASK_TAB);
        row.setForeground(CPColor.TASK);
        final GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = TASK_HEIGHT;
        row.setLayoutData(data);
        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                selectTask(panel);
            }
        });
        panels.add(panel);
        rows.add(row);
        layout(true, true);
    }

    /**
     * Asks for the task's panel by sending its show event.
     */
    private void selectTask(TaskPanel panel) {
        try {
            final IEvent event = (IEvent) panel.getEventClass().getConstructor().newInstance();
            sendEvent(event);
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to show task " + panel.getId() + ", " + e, e);
        }
    }

    /**
     * The task's row, or -1 if the panel is not in this list.
     */
    public int getTaskIndex(TaskPanel panel) {
        return panels.indexOf(panel);
    }

    /**
     * Removes the task's row and disposes its panel.
     */
    public void disposeTask(TaskPanel panel) {
        final int index = panels.indexOf(panel);
        if (index >= 0) {
            panels.remove(index);
            rows.remove(index).dispose();
            if (selected == index) {
                selected = -1;
            } else if (selected > index) {
                selected--;
            }
        }
        panel.dispose();
        layout(true, true);
    }

    public void handleEvent(MainWindow.Event.TaskSelectedEvent event) {
        selected = event.getTaskListIndex();
        for (int i = 0; i < rows.size(); i++) {
            final Label row = rows.get(i);
            row.setFont(i == selected ? CPFont.getBold(CPFont.Name.TASK) : CPFont.TASK_TAB);
            row.setBackground(i == selected ? CPColor.BACKGROUND : null);
        }
        layout(true, true);
    }
}
