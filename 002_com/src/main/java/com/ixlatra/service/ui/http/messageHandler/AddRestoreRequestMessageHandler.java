/*
 * Takes a restore request as JSON, rebuilds it around a restore job created against the running
 * service, and passes it to the UI controller, waiting for the matching reply. Only POST is
 * overridden, so other methods answer 405.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;
import com.renrilin.setting.SettingDefinition;

/**
 * Starts a restore: POST with an AddRestoreMessage as JSON. The UI controller checks the restore
 * path and queues the job; its AddRestoreResponseMessage is the answer.
 */
public class AddRestoreRequestMessageHandler extends ARestHandler {

    private static final long serialVersionUID = -7032871770373006906L;

    private final transient Gson gson = new RestJsonBuilder().create();

    public AddRestoreRequestMessageHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse post(BodyParams params) {
        AddRestoreMessage json = params.as(gson, AddRestoreMessage.class);
        // The parsed message only supplies its fields; the job is built here with a lookup that
        // reads each setting from the general settings, and the new message carries that job.
        AddRestoreMessage message = new AddRestoreMessage(json.createRestoreJob(app,
                setting -> app.getSettingsManager().getGeneralSetting((SettingDefinition<?>) setting)));
        return UIMessageExchange.answer(app, message, AddRestoreResponseMessage.class);
    }
}
