package com.renrilin.service.cloaking;

import com.ixlatra.service.CPService;

import jakarta.inject.Inject;

/**
 * The desktop's shortcuts on Windows, which an upgrade may have removed.
 */
public class WindowsShortcutsService {

    private final CPService app;

    @Inject
    public WindowsShortcutsService(CPService app) {
        this.app = app;
    }

    /**
     * Put the startup shortcut back as the config asks for it.
     */
    public void recreateShortcuts() {
        app.configureStartMenu(app.getConfig().systrayOnStartup.getValue());
    }
}
