package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.gson.Gson;

/**
 * The UI tells that the user viewed a piece of content (a screen, a message): POST
 * {"contentId": ..., "contentType": ...}. The view goes to the history log; the answer is the
 * recorded event with its time.
 */
public class ContentViewEventRestHandler extends ARestHandler {

    private static final long serialVersionUID = 3405307342542520096L;

    private static final Logger log = LoggerFactory.getLogger(ContentViewEventRestHandler.class, "UI:: ");

    private final transient Gson gson = new Gson();

    public ContentViewEventRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse post(BodyParams params) {
        String contentId = params.getString("contentId");
        String contentType = params.getStringOptional("contentType");
        log.debug("Content viewed: {} {}", contentType, contentId);
        HistoryLogger.info(HistoryLogger.QUOTE + "Viewed " + (contentType == null ? "" : contentType + " ") + contentId);
        ContentViewEvent event = new ContentViewEvent();
        event.contentId = contentId;
        event.contentType = contentType;
        event.time = Time.getNowInMillis();
        return new HttpResponse(201, gson.toJson(event));
    }

    private static final class ContentViewEvent extends ARestResponse {
        private String contentId;
        private String contentType;
        private long time;
    }
}
