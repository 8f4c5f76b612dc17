/*
 * Drives the Windows logoff block through the native library. Each request fetches the Windows
 * binding from the CPNative dependency and fails with IllegalStateException when none is
 * available. GET maps to IsLogoffBlock, POST to BlockLogoff with the body's message, and DELETE to
 * UnblockLogoff.
 */
package com.renrilin.service.usersession;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.renrilin.os.CPNative;
import com.renrilin.os.win.WindowsCPNative;
import com.google.gson.JsonObject;
import com.sun.jna.WString;

/**
 * Test route of the Windows logoff warning (only served inside a Windows user session): POST
 * {"message": ...} blocks logoff with that warning, DELETE lifts the block, GET tells whether
 * logoff is blocked.
 */
public class LogoffWarningRestHandler extends ARestHandler {

    private static final long serialVersionUID = 1457150405780307262L;

    public LogoffWarningRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    private static WindowsCPNative windows() {
        // A null binding is turned into an exception here, so every route fails the same way.
        WindowsCPNative n = DependencyInjectionBridge.getDependency(CPNative.class).getWindowsCPNative();
        if (n == null) {
            throw new IllegalStateException("The Windows native library is not loaded");
        }
        return n;
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        JsonObject json = new JsonObject();
        // The native call answers a number, and any nonzero value is reported as blocked: true.
        json.addProperty("blocked", windows().IsLogoffBlock() != 0);
        return new HttpResponse(json.toString());
    }

    @Override
    public HttpResponse post(BodyParams params) {
        // The message is wrapped as a WString, the wide-character string type JNA passes to native
        // code.
        windows().BlockLogoff(new WString(params.getString("message")));
        return success();
    }

    @Override
    public HttpResponse delete(String id, QueryParams params) {
        windows().UnblockLogoff();
        return success();
    }
}
