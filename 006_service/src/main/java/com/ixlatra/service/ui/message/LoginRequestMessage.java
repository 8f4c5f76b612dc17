/*
 * Request message for either logging in or registering, chosen by the register flag, carrying
 * name, email, password, registration key and server address. Every field has a getter and a
 * setter, and fromObject copies all seven fields from another instance. toString prints a
 * different set of fields for each mode and passes the password through StringHasher.logPassword
 * instead of appending it directly.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Implements IPriorityMessage as well as IServiceMessage, so it carries that marker in addition to
 * the service message type.
 */
public class LoginRequestMessage extends RequestMessage
        implements IServiceMessage, IPriorityMessage {

    private static final long serialVersionUID = 684418607629733684L;

    private String firstName;
    private String lastName;
    private String email;
    private String password;
    /**
     * True selects registration, false a plain login; toString switches its output on this flag.
     */
    private boolean register;
    private String registrationKey;
    private String serverAddress;

    public LoginRequestMessage() {
    }

    /**
     * Parameters are stored as given with no checks, so any of them may be null.
     */
    public LoginRequestMessage(final String firstName, final String lastName, final String email, final String password,
            final boolean register, final String registrationKey, final String serverAddress) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.register = register;
        this.registrationKey = registrationKey;
        this.serverAddress = serverAddress;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public boolean isRegister() {
        return this.register;
    }

    public void setRegister(final boolean register) {
        this.register = register;
    }

    public String getRegistrationKey() {
        return this.registrationKey;
    }

    public void setRegistrationKey(final String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public void setServerAddress(final String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object obj) {
        // The cast throws ClassCastException when obj is not a LoginRequestMessage; the base-class
        // state is left untouched.
        final LoginRequestMessage msg = (LoginRequestMessage) obj;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.email = msg.email;
        this.password = msg.password;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.serverAddress = msg.serverAddress;
    }
    
    @Override
    public String toString() {
        // Starts from the base toString text and appends the fields for the current mode.
        final StringBuffer buffer = new StringBuffer(super.toString());
        // Registration output lists all six text fields; login output lists only email, password
        // and server address, leaving out names and key.
        if (this.register) {
        	buffer.append("REGISTER: ");
        	buffer.append("email=").append(this.email);
        	// The raw password is not appended; only what StringHasher.logPassword returns for it.
        	buffer.append(", password=").append(StringHasher.logPassword(this.password));
        	buffer.append(", serverAddress=").append(this.serverAddress);
            buffer.append(", registrationKey=").append(this.registrationKey);
            buffer.append(", firstName=").append(this.firstName);
            buffer.append(", lastName=").append(this.lastName);
        } else {
        	buffer.append("LOGIN: ");
        	buffer.append(", email=").append(this.email);
        	buffer.append(", password=").append(StringHasher.logPassword(this.password));
        	buffer.append(", serverAddress=").append(this.serverAddress);        	
        }
        return buffer.toString();
    }
}
