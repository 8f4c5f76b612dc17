/*
 * Account response that adds a license key computer name to the error set held by its base class.
 */
package com.ixlatra.service.ui.message;

public class AccountResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4969329934109532736L;

    private String licenseKeyComputerName;

    public String getLicenseKeyComputerName() {
        return licenseKeyComputerName;
    }

    public void setLicenseKeyComputerName(String licenseKeyComputerName) {
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    @Override
    public void fromObject(Object o) {
        // The base copy runs first, so the errors are carried over along with the computer name.
        super.fromObject(o);
        AccountResponseMessage msg = (AccountResponseMessage) o;
        this.licenseKeyComputerName = msg.licenseKeyComputerName;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
