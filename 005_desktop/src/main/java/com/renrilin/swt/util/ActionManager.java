package com.renrilin.swt.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * Runs user actions on the UI thread. A failing action is logged so it cannot break the event loop.
 */
public class ActionManager {

    private static final Logger log = Logger.getLogger(ActionManager.class.getName());

    private ActionManager() {
    }

    public static void run(final Runnable action) {
        if (Display.getCurrent() != null) {
            execute(action);
        } else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    execute(action);
                }
            });
        }
    }

    private static void execute(Runnable action) {
        try {
            log.fine("Run action " + action.getClass().getSimpleName());
            action.run();
        } catch (Throwable t) {
            log.log(Level.WARNING, "Action failed, " + action.getClass().getSimpleName() + ": " + t, t);
        }
    }
}
