package com.ixlatra.common;

/**
 * Injectable view of the running build's version (see CPVersion). The product version and build
 * number are taken from the build date, the same way CPVersion writes them for the build.
 */
public class CPVersionService {

    /**
     * @return the version as a timestamp, comparable as a long
     */
    public long getVersionNumber() {
        return CPVersion.getVersion();
    }

    /**
     * @return e.g. "1.08.1222" for a build dated 2008-12-22
     */
    public String getProductVersion() {
        return CPVersion.getVersionAsString("1.yy.MMdd");
    }

    /**
     * @return the build date as a number, e.g. 20081222
     */
    public long getBuildNumber() {
        return Long.parseLong(CPVersion.getVersionAsString("yyyyMMdd"));
    }
}
