/*
 * Answers a GET with whether a path exists and whether the nearest existing folder on it can be
 * written. The query's path is made absolute, then walked upward until an existing entry is found.
 * Writability is tested on that entry only.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Whether the service may write to a path (GET ?path=...): the path itself if it exists, else the
 * nearest folder above it that does (where it would be made).
 */
public class PathWritableRestHandler extends ARestHandler {

    private static final long serialVersionUID = 6649227000435958553L;

    private final transient Gson gson = new Gson();

    public PathWritableRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        // A missing path parameter throws BadRequestException instead of giving a JSON answer.
        String path = params.getString("path");
        PathWritableResponse response = new PathWritableResponse();
        response.path = path;
        try {
            // A relative path is resolved against the process's working directory.
            Path p = Paths.get(path).toAbsolutePath();
            response.exists = Files.exists(p);
            // For example, /a/b/c where only /a exists stops at /a. If no ancestor exists, p ends
            // as null and writable is false.
            while (p != null && !Files.exists(p)) {
                p = p.getParent();
            }
            response.writable = p != null && Files.isWritable(p);
        } catch (InvalidPathException e) {
            response.addError(Error.INVALID_PATH);
        }
        return new HttpResponse(gson.toJson(response));
    }

    private enum Error {
        INVALID_PATH
    }

    private static final class PathWritableResponse extends ARestResponse {
        private String path;
        private boolean exists;
        private boolean writable;
    }
}
