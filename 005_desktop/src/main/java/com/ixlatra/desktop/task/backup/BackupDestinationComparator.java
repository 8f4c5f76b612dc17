/*
 * Orders computers for the destination list: targets come before other computers, then by display
 * name, and equal guids always compare as equal. The key is "0" or "1" followed by the name, so
 * "0Zeta" sorts before "1Alpha".
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.ComputerModel;

import java.util.Comparator;

public class BackupDestinationComparator implements Comparator<ComputerModel> {

    @Override
    public int compare(ComputerModel c1, ComputerModel c2) {
        if (c1.getGuid() == c2.getGuid()) {
            return 0;
        }

        String c1Key = buildSortKey(c1);
        String c2Key = buildSortKey(c2);
        return c1Key.compareTo(c2Key);
    }

    private String buildSortKey(ComputerModel c) {
        StringBuffer key = new StringBuffer();

        // Pre-pend target destinations
        key.append(c.isTarget() ? "0" : "1");

        // Then sort by computer name
        key.append(c.getDisplayName());

        return key.toString();
    }
}
