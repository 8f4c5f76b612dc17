package com.ixlatra.desktop.actions;

import com.renrilin.utils.LangUtils;

import org.eclipse.swt.program.Program;

/**
 * Open the system default file browser (aka Explorer, Finder, etc...) and navigate to the directory on disk.
 *
 */
public class LaunchFileBrowserAction extends AbstractAction {

    private static final String PREFIX_FILE = "file://";

    private final String path;

    public LaunchFileBrowserAction(String path) {
        if (LangUtils.hasValue(path)) {
            this.path = path.startsWith(PREFIX_FILE) ? path : PREFIX_FILE + path;
        } else {
            this.path = null;
        }
    }

    @Override
    public void run() {
        // A null or empty path makes run do nothing.
        if (LangUtils.hasValue(path)) {
            Program.launch(path);
        }
    }
}
