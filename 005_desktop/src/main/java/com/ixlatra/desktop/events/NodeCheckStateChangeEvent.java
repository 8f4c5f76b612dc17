/*
 * Immutable event pairing a RestoreFileTreeNode with a checked flag and the source that raised it;
 * getName returns the short class name.
 */
package com.ixlatra.desktop.events;

import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class NodeCheckStateChangeEvent implements IEvent {

    private final Object source;
    private final RestoreFileTreeNode node;
    /**
     * Read through isChecked; true means the node is checked.
     */
    private final boolean checked;

    public NodeCheckStateChangeEvent(Object source, RestoreFileTreeNode node, boolean checked) {
        this.source = source;
        this.node = node;
        this.checked = checked;
    }

    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    public Object getSource() {
        return source;
    }

    public RestoreFileTreeNode getRestoreFileTreeNode() {
        return node;
    }

    public boolean isChecked() {
        return checked;
    }
}
