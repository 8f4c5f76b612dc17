/*
 * Secure response carrying a CPLicense, a password and a license key computer name, all set
 * through setters or copied by fromObject.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.license.CPLicense;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCAccountResponseMessage extends CPCResponseMessage implements ISecureMessage {

    private static final long serialVersionUID = -1055325722576308809L;

    private CPLicense license;

    private String password;

    private String licenseKeyComputerName;

    public void fromObject(Object o) {
        // Copies the parent response fields first, then these three, from another instance of this
        // class; any other type fails the cast.
        super.fromObject(o);
        CPCAccountResponseMessage msg = (CPCAccountResponseMessage) o;
        this.license = msg.license;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
        this.password = msg.password;
    }

    public CPLicense getLicense() {
        return license;
    }

    public void setLicense(CPLicense license) {
        this.license = license;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLicenseKeyComputerName() {
        return licenseKeyComputerName;
    }

    public void setLicenseKeyComputerName(String licenseKeyComputerName) {
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    @Override
    public long getRemoteId() {
        // The remote id is this class's serialVersionUID, so the id is tied to this class.
        return serialVersionUID;
    }

}
