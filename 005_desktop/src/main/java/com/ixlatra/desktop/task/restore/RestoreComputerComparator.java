/*
 * Orders computers so connected ones come first, with the local one counting as connected, then
 * the local one, then by display name, then by guid ascending.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerModel;

import java.util.Comparator;

public class RestoreComputerComparator implements Comparator<ComputerModel> {

    @Override
    public int compare(ComputerModel cm1, ComputerModel cm2) {
        // Online first
        int c = this.isConnected(cm2).compareTo(this.isConnected(cm1));
        if (c != 0)
            return c;

        // Self first
        c = new Boolean(cm2.isSelf()).compareTo(new Boolean(cm1.isSelf()));
        if (c != 0)
            return c;

        // Name Second
        String name1 = cm1.getDisplayName();
        String name2 = cm2.getDisplayName();
        c = name1.compareTo(name2);
        if (c != 0)
            return c;

        // G-id Third
        c = Long.valueOf(cm1.getGuid()).compareTo(Long.valueOf(cm2.getGuid()));
        return c;
    }

    private Boolean isConnected(ComputerModel cm) {
        return new Boolean(cm.isConnected() || cm.isSelf());
    }
}
