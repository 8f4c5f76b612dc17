/*
 * Finds, creates and attaches archives in a local folder by sending request messages through
 * UIMessageExchange.answer. Each operation pairs a request message with its response class. POST
 * picks between creating and attaching by whether the body has a non-null "archive" field.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.messageHandler.UIMessageExchange;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Properties;

/**
 * Archives in a local folder, through the backup controller: GET ?path=... finds the archive in a
 * folder; POST {"path": ...} makes a new folder archive there; POST {"archive": {...},
 * "childGuid": ...} attaches a found one.
 */
public class LocalArchiveRestHandler extends ARestHandler {

    private static final long serialVersionUID = -3838007232580532711L;

    public LocalArchiveRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        // The folder to search comes from the path query parameter, and the id is ignored.
        return UIMessageExchange.answer(app, new FindArchiveRequestMessage(params.getString("path")),
                FindArchiveResponseMessage.class);
    }

    @Override
    public HttpResponse post(BodyParams params) {
        // Without an archive object, the body must carry a path, or getString fails with "path is
        // required".
        if (!params.has("archive")) {
            return UIMessageExchange.answer(app, new CreateFolderArchiveRequestMessage(params.getString("path")),
                    CreateFolderArchiveResponseMessage.class);
        }
        // The archive's JSON members are flattened into string properties, so each value must be a
        // primitive that getAsString can render. For example, {"guid": 5} becomes the property
        // guid=5.
        Properties archive = new Properties();
        JsonObject json = params.getJson().getAsJsonObject("archive");
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            archive.setProperty(e.getKey(), e.getValue().getAsString());
        }
        // childGuid is optional and passed as null when absent. A non-numeric value gives a 400
        // from getLongOptional.
        return UIMessageExchange.answer(app, new AttachArchiveRequestMessage(archive, params.getLongOptional("childGuid")),
                AttachArchiveResponseMessage.class);
    }
}
