/*
 * Serializable value holding a backup time window: an alwaysRun flag plus start and end times of
 * day, kept as unparsed strings. Nothing is validated, so any string, including null, is accepted
 * for either time. equals compares all three fields with null-safe string checks, and toString
 * prints them for logging.
 */
package com.ixlatra.common.config;

import java.io.Serializable;

public class RunWindow implements Serializable {

    private static final long serialVersionUID = 47625260017371511L;

    /**
     * Defaults to true, so a window made with the no-arg constructor has alwaysRun set and both
     * times null.
     */
    private boolean alwaysRun = true;

    private String startTimeOfDay;

    private String endTimeOfDay;

    /**
     * RunWindowXmlTransformer uses this constructor and then fills in the fields from XML.
     */
    public RunWindow() {
    }

    public RunWindow(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay) {
        this.alwaysRun = alwaysRun;
        this.startTimeOfDay = startTimeOfDay;
        this.endTimeOfDay = endTimeOfDay;
    }

    public boolean isAlwaysRun() {
        return alwaysRun;
    }

    public void setAlwaysRun(boolean alwaysRun) {
        this.alwaysRun = alwaysRun;
    }

    /**
     * @return Returns the endTimeOfDay.
     */
    public String getEndTimeOfDay() {
        return endTimeOfDay;
    }

    /**
     * @param endTimeOfDay
     *            The endTimeOfDay to set.
     */
    public void setEndTimeOfDay(String endTimeOfDay) {
        this.endTimeOfDay = endTimeOfDay;
    }

    /**
     * @return Returns the startTimeOfDay.
     */
    public String getStartTimeOfDay() {
        return startTimeOfDay;
    }

    /**
     * @param startTimeOfDay
     *            The startTimeOfDay to set.
     */
    public void setStartTimeOfDay(String startTimeOfDay) {
        this.startTimeOfDay = startTimeOfDay;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RunWindow[");
        sb.append("alwaysRun = ").append(alwaysRun);
        sb.append(", startTimeOfDay = ").append(startTimeOfDay);
        sb.append(", endTimeOfDay = ").append(endTimeOfDay);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RunWindow) {
            RunWindow other = (RunWindow) obj;
            boolean alwaysRunEquals = (alwaysRun == other.alwaysRun);
            // Two nulls count as equal, while a null on only one side makes the times differ. For
            // example, null against "01:00" gives false, and "01:00" against "01:00" gives true.
            boolean startEquals = (startTimeOfDay == null && other.startTimeOfDay == null) || (startTimeOfDay != null && startTimeOfDay.equals(other.startTimeOfDay));
            boolean endEquals = (endTimeOfDay == null && other.endTimeOfDay == null) || (endTimeOfDay != null && endTimeOfDay.equals(other.endTimeOfDay));
            return alwaysRunEquals && startEquals && endEquals;
        }
        // Any argument that is not a RunWindow, including null, falls to Object identity and so
        // compares false.
        return super.equals(obj);
    }
}
