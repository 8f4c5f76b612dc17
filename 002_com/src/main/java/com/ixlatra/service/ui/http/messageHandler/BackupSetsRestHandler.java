package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;

/**
 * The backup stats of the backup set for each of its destinations, as the UI controller answers
 * a GetBackupStatsMessage (one BackupStatsMessage per destination).
 */
public class BackupSetsRestHandler extends ARestHandler {

    private static final long serialVersionUID = 1932650718391006291L;

    private final transient Gson gson = new RestJsonBuilder().create();

    public BackupSetsRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        return new HttpResponse(gson.toJson(UIMessageExchange.collect(app.getUI(), new GetBackupStatsMessage(),
                BackupStatsMessage.class)));
    }
}
