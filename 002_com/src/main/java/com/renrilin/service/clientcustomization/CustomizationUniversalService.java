package com.renrilin.service.clientcustomization;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The customization of the client (texts, links and the home message the UI shows), kept in the
 * universal storage as one JSON map. While an update is applied, isProcessing is true, and logins
 * wait for it.
 */
@Singleton
public class CustomizationUniversalService {

    private static final Logger log = LoggerFactory.getLogger(CustomizationUniversalService.class, "CUSTOM:: ");

    static final String KEY = "customization";
    static final String HOME_MESSAGE_DISMISSED_KEY = "customization.homeMessage.dismissed";
    public static final String HOME_MESSAGE = "homeMessage";

    private final UniversalStorageService storage;
    private final Gson gson = new Gson();
    private volatile boolean processing;

    @Inject
    public CustomizationUniversalService(UniversalStorageService storage) {
        this.storage = storage;
    }

    public boolean isProcessing() {
        return processing;
    }

    public synchronized Map<String, String> getCustomizations() {
        return storage.getPropertyString(KEY)
                .map(json -> gson.<Map<String, String>>fromJson(json, new TypeToken<LinkedHashMap<String, String>>() { }.getType()))
                .orElse(Collections.emptyMap());
    }

    /**
     * Sets the given values (a null value removes its key) and saves them. A new home message is
     * shown again even if the old one was dismissed.
     */
    public synchronized Map<String, String> update(Map<String, String> values) {
        processing = true;
        try {
            Map<String, String> map = new LinkedHashMap<String, String>(getCustomizations());
            String oldHomeMessage = map.get(HOME_MESSAGE);
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getValue() == null) {
                    map.remove(e.getKey());
                } else {
                    map.put(e.getKey(), e.getValue());
                }
            }
            storage.setPropertyString(KEY, gson.toJson(map));
            if (!java.util.Objects.equals(oldHomeMessage, map.get(HOME_MESSAGE))) {
                storage.setPropertyBoolean(HOME_MESSAGE_DISMISSED_KEY, false);
            }
            log.info("Customization updated: {}", values.keySet());
            return map;
        } finally {
            processing = false;
        }
    }

    /**
     * @return the home message, or null if there is none or the user dismissed it
     */
    public synchronized String getHomeMessage() {
        if (storage.getPropertyBoolean(HOME_MESSAGE_DISMISSED_KEY).orElse(false)) {
            return null;
        }
        return getCustomizations().get(HOME_MESSAGE);
    }

    public synchronized void dismissHomeMessage() {
        storage.setPropertyBoolean(HOME_MESSAGE_DISMISSED_KEY, true);
    }
}
