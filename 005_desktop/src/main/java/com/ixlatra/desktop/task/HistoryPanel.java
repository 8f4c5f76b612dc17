/*
 * Task panel listing the history model's messages in a scrolling list. It observes the model from
 * construction until disposal and rebuilds the list on every update, scrolling so the last line is
 * in view; the task list asks for it with the nested ShowPanelEvent.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.HistoryModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The service's history log, newest line last. The lines arrive when the panel is asked for (the
 * controller then requests the log) and are shown when the history model changes.
 */
public class HistoryPanel extends TaskPanel {

    public static interface Event {

        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -3081592254874370524L;

            /**
             * The task list builds this event with getConstructor().newInstance(), so it needs
             * this public no-argument constructor.
             */
            public ShowPanelEvent() {
                super(null);
            }
        }
    }

    private final org.eclipse.swt.widgets.List lines;

    public HistoryPanel(Composite parent) {
        super(parent, "button_task_history", false);
        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().margin(15, 1, 15, 15);

        final Label title = form.createLabel("title");
        title.setFont(CPFont.PORTLET_TITLE);
        title.setForeground(CPColor.PORTLET_TITLE);

        lines = new org.eclipse.swt.widgets.List(this, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        lines.setFont(CPFont.DEFAULT);
        form.layout(lines).fill(true, true);

        final HistoryModel model = HistoryModel.getInstance();
        model.addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Stops the model calling into a disposed list.
                model.removeObserver(HistoryPanel.this);
            }
        });
        // Fills the list at once from the model's current messages, rather than waiting for its
        // next change.
        handleModelUpdate(model);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    public void handleModelUpdate(HistoryModel model) {
        final List<String> messages = model.getMessages();
        // Replaces every item, so each update shows the model's whole list.
        lines.setItems(messages.toArray(new String[messages.size()]));
        if (!messages.isEmpty()) {
            // Scrolls to the newest line; e.g. 40 messages put index 39 in view. Skipped when
            // empty, where size minus one would be -1.
            lines.setTopIndex(messages.size() - 1);
        }
    }
}
