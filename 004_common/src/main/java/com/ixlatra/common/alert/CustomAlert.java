package com.ixlatra.common.alert;

import com.renrilin.utils.LangUtils;

/**
 * A free text alert from the CPC or from a service command. Its guid is the class name, "|" and
 * the given id, so one id names one alert.
 */
public class CustomAlert extends AbstractAlert {

    private static final long serialVersionUID = -6750806815138930473L;

    private final String id;

    private final String title;

    private final String message;

    public CustomAlert(String id, String title, String message, long expiration) {
        super(expiration, Flag.DESKTOP_NOTIFICATION);
        this.id = id;
        this.title = title;
        this.message = message;
    }

    @Override
    public String getGuid() {
        return CustomAlert.class.getName() + "|" + id;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The text is not a bundle key, so it is quoted with "!" (see HistoryLogger.QUOTE).
     */
    public String getHistoryMessage() {
        return "!" + (LangUtils.hasValue(title) ? title + ": " : "") + message;
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

    @Override
    public String toString() {
        return super.toString() + "[ title=" + title + ", message=" + message + " ]";
    }
}
