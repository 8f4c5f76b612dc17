package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.utils.Formatter;

/**
 * The user's text for why a backup ran out of space.
 */
public class OutOfSpaceReason {

    /**
     * Looks up "OutOfSpaceReason.&lt;REASON&gt;", with the allotted size as its parameter. Returns ""
     * for null stats or a missing reason.
     */
    public static String getReasonText(OutOfSpaceStats oos) {
        if (oos == null || oos.getReason() == null) {
            return "";
        }
        return CPText.getString(OutOfSpaceReason.class.getSimpleName() + "." + oos.getReason().name(),
                Formatter.getFileSizeString(oos.getAllotted()));
    }
}
