package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersion;

import java.io.Serializable;

/**
 * One upgrade to download: its version, where it is, the digest the download must match (an MD5,
 * SHA-1 or SHA-256 by its length) and whether the upgrade is required.
 */
public class PatchFile implements Serializable {
    private static final long serialVersionUID = -5158436208731869547L;

    private final long version;
    private final String url;
    private final byte[] md5;
    private final boolean required;

    public PatchFile(long version, String url, byte[] md5, boolean required) {
        this.version = version;
        this.url = url;
        this.md5 = md5;
        this.required = required;
    }

    public long getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getMd5Bytes() {
        return md5;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return CPVersion.asString(version) + " " + url + (required ? " (required)" : "");
    }
}
