/*
 * Request carrying a friend offer code, which fromObject copies from another instance and toString
 * shows.
 */
package com.ixlatra.common.cpc.message;

public class CPCAddFriendDestinationRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -7232825055390631597L;

    private String friendOfferCode;

    /**
     * Leaves friendOfferCode null until fromObject copies one in.
     */
    public CPCAddFriendDestinationRequestMessage() {
    }

    public CPCAddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public void fromObject(Object o) {
        // Does not call super.fromObject, so only friendOfferCode is copied.
        CPCAddFriendDestinationRequestMessage msg = (CPCAddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Output looks like CPCAddFriendDestinationRequestMessage@12345[ friendOfferCode=abc ],
        // and a null code prints as null.
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("friendOfferCode=").append(friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }
}
