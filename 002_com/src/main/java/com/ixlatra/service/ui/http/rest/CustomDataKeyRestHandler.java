package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.LoginMonitor;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;

/**
 * Checks the data key a user chose for their archives, to view or restore them: POST
 * {"userId": ..., "dataPassword": ...}. Wrong tries count in the login monitor (429 while locked
 * out).
 */
public class CustomDataKeyRestHandler extends ARestHandler {

    private static final long serialVersionUID = 2224390158061917431L;

    private final transient LoginMonitor loginMonitor;

    public CustomDataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuth, LoginMonitor loginMonitor) {
        super(app, httpAuth);
        this.loginMonitor = loginMonitor;
    }

    @Override
    public HttpResponse post(BodyParams params) {
        Integer userId = params.getIntegerOptional("userId");
        if (userId == null) {
            userId = app.getModel().getSocial().getMyUser().getUserId();
        }
        VerifyGuestDataPasswordRequestMessage request = new VerifyGuestDataPasswordRequestMessage(userId,
                params.getString("dataPassword"));
        return PrivatePasswordDataKeyRestHandler.checkPassword(app, loginMonitor, request,
                VerifyGuestDataPasswordResponseMessage.class);
    }
}
