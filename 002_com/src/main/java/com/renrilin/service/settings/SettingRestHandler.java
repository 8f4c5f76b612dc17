/*
 * Reads and writes single settings over REST. GET builds the storage key itself from the shared
 * prefix, the name and an optional backup set id, and it reads the raw text straight from the
 * universal storage without parsing. PUT wraps the body in one SettingValue, scoped by whether a
 * backupSetId is given, and hands it to the settings manager. Afterwards it checks the value's
 * saved flag to tell a rejected value from an unchanged one.
 */
package com.renrilin.service.settings;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.BodyParams;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.lorbetec.service.settings.SettingValue;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * One setting of this computer: GET /v1/Setting/NAME[?backupSetId=ID] gives the stored value
 * (null if none is stored); PUT /v1/Setting/NAME {"value": ..., "backupSetId": ...} stores it
 * through the settings manager, which skips an invalid value and announces a change.
 */
public class SettingRestHandler extends ARestHandler {

    private static final long serialVersionUID = -8830906468718512097L;

    private final transient Gson gson = new Gson();

    public SettingRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        super(app, httpAuth);
    }

    @Override
    public HttpResponse get(String id, QueryParams params) {
        String name = requireName(id);
        Long backupSetId = params.getLongOptional("backupSetId");
        // Name "foo" with backupSetId 7 reads "setting.foo.7", and without an id it reads
        // "setting.foo". This is the same layout SettingsManager writes.
        String key = SettingsManager.PREFIX + name + (backupSetId == null ? "" : "." + backupSetId);
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("value", DependencyInjectionBridge.getDependency(UniversalStorageService.class)
                .getPropertyString(key).orElse(null));
        return new HttpResponse(json.toString());
    }

    @Override
    public HttpResponse put(String id, BodyParams params) {
        String name = requireName(id);
        Long backupSetId = params.getLongOptional("backupSetId");
        SettingScope scope = backupSetId == null ? SettingScope.GENERAL : SettingScope.BACKUP_SET;
        SettingValue value = new SettingValue(name, params.getStringOptional("value"), scope, false, backupSetId);
        Collection<String> changed = DependencyInjectionBridge.getDependency(ISettingsManager.class)
                .updateSettings(Collections.singletonList(value));
        // The manager marks a value saved whenever it passes its checks, even if nothing changed.
        // An unsaved value here therefore means the manager skipped it.
        if (!value.isSaved()) {
            throw new BadRequestException("Invalid value for " + name);
        }
        // The body is {"changed": [...]}, an empty list when the stored text already matched.
        return new HttpResponse(gson.toJson(Collections.singletonMap("changed", changed)));
    }

    private static String requireName(String id) {
        // The check runs on the lowercased id while the id itself is kept, so "Foo.Bar" passes and
        // is used as "Foo.Bar".
        if (id == null || !id.toLowerCase(Locale.ROOT).matches("[a-z0-9_.\\-]+")) {
            throw new BadRequestException("A setting name is required");
        }
        return id;
    }
}
