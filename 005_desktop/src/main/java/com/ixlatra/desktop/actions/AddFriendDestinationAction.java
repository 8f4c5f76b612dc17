/*
 * Sends an add-friend-destination request through the shared Services instance, passing an offer
 * code and the requesting object.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.Services;

public class AddFriendDestinationAction extends AbstractAction {

    private final String friendOfferCode;
    private final Object requestor;

    /**
     * Both values are stored as given and are only forwarded when run is called.
     */
    public AddFriendDestinationAction(String offerCode, Object requestor) {
        this.friendOfferCode = offerCode;
        this.requestor = requestor;
    }

    @Override
    public void run() {
        Services cps = Services.getInstance();
        cps.sendAddFriendDestination(this.friendOfferCode, this.requestor);
    }
}
