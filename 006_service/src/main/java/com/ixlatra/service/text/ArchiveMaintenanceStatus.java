/*
 * Builds a localized one-line archive maintenance status from ArchiveMaintenanceStats and returns
 * an empty string for null stats. It names the current step (block verification, a reduce state,
 * or file verification), then may add the progress percent and a positive estimated remaining
 * time. The number of collected parameters picks the text template. All text comes from CPText
 * under keys prefixed with this class's simple name.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats.StepStats;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ArchiveMaintenanceStatus {

    /**
     * Label table handed to Time.getElapsedTimeString; it maps the "<1min" key to the text "< 1
     * minute".
     */
    private static Properties labels = new Properties();
    static {
        labels.put("<1min", "< 1 minute");
    }

    public static String getStatusLine(ArchiveMaintenanceStats maintStats) {
        String result = "";
        if (maintStats != null) {
            ReduceState reduceState = maintStats.getReduceState();
            String step;
            boolean progress = true;
            if (maintStats.isVerifyingBlocks()) {
                step = ArchiveMaintenanceStatus.getString("verifyingBlocks");
            } else if (reduceState != null) {
                step = ArchiveMaintenanceStatus.getString("reduceState." + reduceState.toString());
                // For OFF and QUEUED only the step name is shown, without percent or remaining
                // time.
                if (reduceState == ReduceState.OFF || reduceState == ReduceState.QUEUED) {
                    progress = false;
                }
            } else {
                step = ArchiveMaintenanceStatus.getString("verifyingFiles");
            }

            List<Object> params = new ArrayList<Object>();
            params.add(step);

            StepStats stepStats = maintStats.getCurrentStepStats();
            String progressPercent = stepStats.getProgressPercent();

            if (progress) {
                params.add(progressPercent);
                String estTime = getEstimatedTimeRemainingString(stepStats);
                if (LangUtils.hasValue(estTime)) {
                    params.add(estTime);
                }
            }
            // The template key follows the parameter count: the step alone gives statusLine1, step
            // plus percent gives statusLine2, and step, percent and time give statusLine3.
            result = ArchiveMaintenanceStatus.getString("statusLine" + params.size(), params.toArray());

            // The cache text is prepended to the finished line rather than passed as a template
            // parameter.
            if (maintStats.isCache()) {
                String c = ArchiveMaintenanceStatus.getString("cache");
                result = c + result;
            }
        }
        return result;
    }

    private static String getEstimatedTimeRemainingString(StepStats stepStats) {
        // The estimate in seconds is scaled to milliseconds and truncated, for example 90.5 s
        // becomes 90500 ms. Zero or negative results return an empty string, which getStatusLine
        // leaves out.
        long millis = (long) (stepStats.getEstimatedTimeRemainingInSeconds() * 1000);
        if (millis > 0) {
            return Time.getElapsedTimeString(millis, false, labels);
        } else {
            return "";
        }
    }

    /**
     * Prefixes the key with the class name, so "cache" is looked up as
     * "ArchiveMaintenanceStatus.cache".
     */
    public static String getString(String key, Object... objects) {
        return CPText.getString(ArchiveMaintenanceStatus.class.getSimpleName() + "." + key, objects);
    }

}
