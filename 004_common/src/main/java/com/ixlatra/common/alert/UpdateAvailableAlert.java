package com.ixlatra.common.alert;

/**
 * Tells that a newer version can be downloaded from a URL. It is dropped once the running version
 * reaches the available one.
 */
public class UpdateAvailableAlert extends AbstractAlert {

    private static final long serialVersionUID = 3301851553286386915L;

    public final static String GUID = UpdateAvailableAlert.class.getName();

    private final String url;

    private final long availableVersion;

    public UpdateAvailableAlert(String url, long availableVersion) {
        super(Long.MAX_VALUE, Flag.DESKTOP_NOTIFICATION);
        this.url = url;
        this.availableVersion = availableVersion;
    }

    public String getUrl() {
        return url;
    }

    public long getAvailableVersion() {
        return availableVersion;
    }

    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + "." + this.getClass().getSimpleName();
    }

    public Object[] getHistoryMessageObjects() {
        return new Object[] { url };
    }

    @Override
    public String toString() {
        return super.toString() + "[ url=" + url + ", availableVersion=" + availableVersion + " ]";
    }
}
