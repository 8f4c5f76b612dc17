package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * The UI tells that the user viewed a piece of content (a screen, a message): POST
 * {"contentId": ..., "contentType": ...}. The view goes to the history log.
 */
public class ContentViewEventRestHandler extends ARestHandler {

    private static final long serialVersionUID = 3405307342542520096L;

    private static final Logger log = LoggerFactory.getLogger(ContentViewEventRestHandler.class, "UI:: ");

    public ContentViewEventRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse post(BodyParams params) {
        String contentId = params.getString("contentId");
        String contentType = params.getStringOptional("contentType");
        log.debug("Content viewed: {} {}", contentType, contentId);
        HistoryLogger.info(HistoryLogger.QUOTE + "Viewed " + (contentType == null ? "" : contentType + " ") + contentId);
        return success();
    }
}
