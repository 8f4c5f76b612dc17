/*
 * Response announcing a configuration change, with no fields of its own; its remote id is its
 * serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import java.util.logging.Logger;

public class CPCConfigChangedMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -4339813453382048998L;

    private static final Logger log = Logger.getLogger(CPCConfigChangedMessage.class.getName());

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
