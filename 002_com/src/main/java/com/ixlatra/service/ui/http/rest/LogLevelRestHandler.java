/*
 * Reads and sets java.util.logging levels by logger name. GET resolves a logger's effective level
 * with effectiveLevel and reports whether that level is inherited. PUT parses the requested level,
 * sets it on the named logger and answers with a fresh GET, so the reply shows the level now in
 * force. A null id maps to the root logger's empty name in both methods.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log level of a logger of the service: GET /v1/LogLevel/NAME (the root logger without a
 * name), PUT /v1/LogLevel/NAME {"level": "FINE"}. A logger without its own level tells the one it
 * inherits.
 */
public class LogLevelRestHandler extends ARestHandler {

    private static final long serialVersionUID = 8839779108213094651L;

    private final transient Gson gson = new Gson();

    public LogLevelRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        Logger logger = Logger.getLogger(id == null ? "" : id);
        LogLevelResponse response = new LogLevelResponse();
        response.name = logger.getName();
        // Reports the level that applies, even when the logger has none of its own.
        response.level = effectiveLevel(logger).getName();
        // True when the logger has no level of its own, meaning the reported level came from a
        // parent or the INFO fallback.
        response.inherited = logger.getLevel() == null;
        return new HttpResponse(gson.toJson(response));
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        String name = params.getString("level");
        Level level;
        try {
            // Upper-cased first, so "fine" parses as FINE. Level.parse also accepts a numeric
            // value such as "500". An unknown name gives a 400.
            level = Level.parse(name.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("No such level: " + name, e);
        }
        Logger.getLogger(id == null ? "" : id).setLevel(level);
        // The second argument is unused by get, so null is passed.
        return get(id, null);
    }

    /**
     * Walks up the parent chain until a logger has a level of its own. If none is set anywhere up
     * to the root, it falls back to INFO.
     */
    static Level effectiveLevel(Logger logger) {
        for (Logger l = logger; l != null; l = l.getParent()) {
            if (l.getLevel() != null) {
                return l.getLevel();
            }
        }
        return Level.INFO;
    }

    private static final class LogLevelResponse extends ARestResponse {
        private String name;
        private String level;
        private boolean inherited;
    }
}
