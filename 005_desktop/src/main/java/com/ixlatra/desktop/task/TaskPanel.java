package com.ixlatra.desktop.task;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.swt.view.HideablePanel;

import org.eclipse.swt.widgets.Composite;

/**
 * A panel the main window's task list offers. The task list shows its name (text key "taskName")
 * and, when the task is clicked, sends a new instance of the panel's show event, which has a
 * no-argument constructor.
 */
public abstract class TaskPanel extends HideablePanel implements IModelObserver {

    private final String skinName;

    public TaskPanel(Composite parent, String skinName, boolean dynamic) {
        this(parent, null, skinName, dynamic);
    }

    public TaskPanel(Composite parent, String id, String skinName, boolean dynamic) {
        super(parent, id);
        this.skinName = skinName;
        setDynamic(dynamic);
    }

    /**
     * The text id is the one given, else the simple class name.
     */
    @Override
    public String getId() {
        final String id = super.getId();
        return id != null ? id : getClass().getSimpleName();
    }

    @Override
    public String getString(String key, Object... objects) {
        return lookup(getId(), key, objects);
    }

    /**
     * The image skin of the task's button.
     */
    public String getSkinName() {
        return skinName;
    }

    public String getTaskName() {
        return getString("taskName");
    }

    /**
     * The class of the event that asks for this panel.
     */
    @SuppressWarnings("rawtypes")
    public abstract Class getEventClass();
}
