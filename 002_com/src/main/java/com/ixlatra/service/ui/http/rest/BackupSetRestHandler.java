/*
 * Reads and replaces the computer's backup selection in the live service config. GET turns the
 * path set and the user exclude patterns into a BackupSet response. PUT rebuilds whichever of the
 * two items the body names, stamps the change time, saves the config and answers with a fresh GET.
 * Both methods act on the config object returned by paths(), so a PUT changes the state that the
 * next GET reads.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.PatternList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup set of this computer from the service config: GET gives its paths (with whether
 * each is selected or excluded) and the user's exclude patterns; PUT {"paths": [{"path": ...,
 * "directory": ..., "selected": ...}], "userExcludes": [...]} replaces what it names and saves
 * the config.
 */
public class BackupSetRestHandler extends ARestHandler {

    private static final long serialVersionUID = 7990287740542993613L;

    private final transient Gson gson = new Gson();

    public BackupSetRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    /**
     * Returns the config object itself, not a copy, so setValue calls in put change the running
     * config before it is saved.
     */
    private BackupPathsConfig paths() {
        return app.getConfig().serviceBackup.backup.backupPaths;
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        BackupPathsConfig config = paths();
        BackupSet set = new BackupSet();
        // A null path set gives an empty paths list rather than an error.
        PathSet pathSet = config.pathSet.getValue();
        if (pathSet != null) {
            for (Path p : pathSet.getAllPaths()) {
                set.paths.add(new PathInfo(p));
            }
        }
        PatternList excludes = config.userExcludes.getValue();
        if (excludes != null) {
            set.userExcludes.addAll(excludes.getPatternStrings());
        }
        // Kept as a Long, so an unset time stays null, and Gson leaves null fields out of the JSON
        // by default.
        set.lastModified = config.lastModified.getValue();
        return new HttpResponse(gson.toJson(set));
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        BackupPathsConfig config = paths();
        // && binds tighter than ||, so the 409 comes only when a locked item is named in the body.
        // For example, a locked path set with a body holding only userExcludes still goes through.
        if (config.pathSet.isLocked() && params.has("paths") || config.userExcludes.isLocked() && params.has("userExcludes")) {
            return new HttpResponse(409, "");
        }
        // The whole path set is replaced, not merged. Paths left out of the body are dropped.
        if (params.has("paths")) {
            PathSet pathSet = new PathSet();
            for (JsonElement e : params.getJson().getAsJsonArray("paths")) {
                JsonObject o = e.getAsJsonObject();
                if (!o.has("path")) {
                    // Thrown before setValue, so a bad entry leaves the path set as it was.
                    throw new BadRequestException("Each path needs a path");
                }
                // The directory and selected flags both default to true when absent. For example,
                // {"path": "/a"} becomes a selected directory.
                Path p = new Path(o.get("path").getAsString(), !o.has("directory") || o.get("directory").getAsBoolean());
                p.setSelected(!o.has("selected") || o.get("selected").getAsBoolean());
                pathSet.addPath(p);
            }
            config.pathSet.setValue(pathSet);
        }
        if (params.has("userExcludes")) {
            JsonArray a = params.getJson().getAsJsonArray("userExcludes");
            String[] patterns = new String[a.size()];
            for (int i = 0; i < patterns.length; i++) {
                patterns[i] = a.get(i).getAsString();
            }
            PatternList excludes = new PatternList();
            excludes.setPatterns(patterns);
            config.userExcludes.setValue(excludes);
        }
        // Stamped on every accepted PUT, even one whose body names neither item.
        config.setLastModifiedToNow();
        app.saveConfig();
        // Passes null params, which get never reads, and answers with what was just saved.
        return get(id, null);
    }

    private static final class PathInfo {
        private final String path;
        private final boolean directory;
        private final boolean selected;

        PathInfo(Path p) {
            // The path is reported through getSafePath rather than as raw input.
            path = p.getSafePath();
            directory = p.isDirectory();
            selected = p.isSelected();
        }
    }

    private static final class BackupSet extends ARestResponse {
        private final List<PathInfo> paths = new ArrayList<PathInfo>();
        private final List<String> userExcludes = new ArrayList<String>();
        private Long lastModified;
    }
}
