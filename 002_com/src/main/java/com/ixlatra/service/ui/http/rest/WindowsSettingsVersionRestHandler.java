/*
 * Reads and writes the config file paths of the stored Windows settings in the service model. GET
 * reads the core path and the custom paths. It derives a version from the core file's last write
 * time, so a client can tell when the file changed. PUT updates only the fields present in the
 * body, saves the model, and answers with the same view GET gives.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored Windows settings (user state) this computer migrates from: GET gives the config
 * files in the service model and the version, the time the core file was last written (0 when
 * there is none); PUT {"coreConfigFilePath": ..., "customConfigFilesPaths": [...]} sets them.
 */
public class WindowsSettingsVersionRestHandler extends ARestHandler {

    private static final long serialVersionUID = -3001386532012569094L;

    private final transient Gson gson = new Gson();

    public WindowsSettingsVersionRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        ServiceModel model = app.getModel();
        WindowsSettingsVersion response = new WindowsSettingsVersion();
        response.coreConfigFilePath = model.getMigrationCoreConfigFilePath();
        response.customConfigFilesPaths = model.getMigrationCustomConfigFilesPaths();
        // Version is the core file's last modified time in milliseconds. A missing path, a missing
        // file or a folder all give 0.
        File core = response.coreConfigFilePath == null ? null : new File(response.coreConfigFilePath);
        response.version = core != null && core.isFile() ? core.lastModified() : 0L;
        return new HttpResponse(gson.toJson(response));
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        ServiceModel model = app.getModel();
        // Fields absent from the body keep their stored values, so a body with only
        // coreConfigFilePath leaves the custom paths unchanged.
        if (params.has("coreConfigFilePath")) {
            model.setMigrationCoreConfigFilePath(params.getString("coreConfigFilePath"));
        }
        if (params.has("customConfigFilesPaths")) {
            // A string or object in place of the list is refused as a bad request before anything
            // is changed.
            if (!params.getJson().get("customConfigFilesPaths").isJsonArray()) {
                throw new BadRequestException("customConfigFilesPaths must be a list");
            }
            List<String> paths = new ArrayList<String>();
            for (JsonElement e : params.getJson().getAsJsonArray("customConfigFilesPaths")) {
                paths.add(e.getAsString());
            }
            // The new list replaces the stored one rather than being merged into it. An empty
            // array clears it.
            model.setMigrationCustomConfigFilesPaths(paths);
        }
        // The model is saved even when the body holds neither key.
        model.save();
        // The get method never reads its params, so null is accepted here. The answer reflects the
        // values just saved, including the new version.
        return get(id, null);
    }

    private static final class WindowsSettingsVersion extends ARestResponse {
        private String coreConfigFilePath;
        private List<String> customConfigFilesPaths;
        private long version;
    }
}
