/*
 * A license update that travels both as a response message and as an event. It holds the license,
 * an authenticated flag, a password and two flags named dataPassword and updateConfigPassword, all
 * set through setters. fromObject copies them from another instance. As an IEvent it names itself
 * by class and acts as its own source.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.auth.ILicense;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ResponseMessage;

public class UpdateLicenseMessage extends ResponseMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = -1344160344231585264L;

    // fields
    private ILicense license;
    /**
     * All three flags default to false until their setters are called.
     */
    private boolean authenticated;
    private String password;
    private boolean dataPassword;
    private boolean updateConfigPassword;

    public ILicense getLicense() {
        return this.license;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setDataPassword(boolean dataPassword) {
        this.dataPassword = dataPassword;
    }

    public boolean isDataPassword() {
        return dataPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setUpdateConfigPassword(boolean updateConfigPassword) {
        this.updateConfigPassword = updateConfigPassword;
    }

    public boolean isUpdateConfigPassword() {
        return updateConfigPassword;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * A license update carries no errors.
     */
    public boolean isSuccess() {
        // The result is true whatever the fields hold.
        return true;
    }

    /**
     * All five fields are copied with no super.fromObject call. The license is assigned by
     * reference, so both messages share one ILicense.
     */
    public void fromObject(Object o) {
        UpdateLicenseMessage msg = (UpdateLicenseMessage) o;
        this.license = msg.license;
        this.authenticated = msg.authenticated;
        this.password = msg.password;
        this.dataPassword = msg.dataPassword;
        this.updateConfigPassword = msg.updateConfigPassword;
    }

    @Override
    public String toString() {
        // The license itself is not printed, and the password goes through logPassword.
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("authenticated=").append(this.authenticated);
        buffer.append(", dataPassword=").append(this.dataPassword);
        buffer.append(", updateConfigPassword=").append(this.updateConfigPassword);
        buffer.append(", password=").append(StringHasher.logPassword(this.password));
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * The event name is the runtime class's fully qualified name, so a subclass reports its own
     * name.
     */
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * The message is its own event source.
     */
    public Object getSource() {
        return this;
    }
}
