/*
 * Secure request that carries one friend offer code. fromObject copies the code, and toString
 * appends it to the superclass text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class AddFriendDestinationRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = -5148801011824020256L;

    private String friendOfferCode;

    public AddFriendDestinationRequestMessage() {
    }

    public AddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    public void fromObject(Object o) {
        AddFriendDestinationRequestMessage msg = (AddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // No separator is added, so the code follows the superclass text directly. A null code
        // prints as null.
        return super.toString() + friendOfferCode;
    }
}
