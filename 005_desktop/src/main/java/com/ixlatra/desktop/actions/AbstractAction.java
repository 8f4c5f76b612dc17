package com.ixlatra.desktop.actions;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A user action, run on the UI thread by ActionManager. The action is also the event passed to the
 * panel it shows, and it can listen for the service's reply: an event goes to the action's
 * handleEvent overload whose parameter best matches the event's class.
 */
public abstract class AbstractAction extends Event implements Runnable, IListener {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AbstractAction.class.getName());

    public AbstractAction() {
        super(null);
        setSource(this);
    }

    public abstract void run();

    /**
     * The action is its own source, so only its name is shown.
     */
    @Override
    public String toString() {
        return getName();
    }

    public void handleEvent(IEvent event) {
        Method best = null;
        for (Method m : getClass().getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (!m.getName().equals("handleEvent") || params.length != 1 || params[0] == IEvent.class
                    || !params[0].isInstance(event)) {
                continue;
            }
            if (best == null || best.getParameterTypes()[0].isAssignableFrom(params[0])) {
                best = m;
            }
        }
        if (best == null) {
            log.fine(getName() + " ignores " + event);
            return;
        }
        try {
            best.setAccessible(true);
            best.invoke(this, event);
        } catch (InvocationTargetException e) {
            log.log(Level.WARNING, getName() + " failed on " + event + ", " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            log.log(Level.WARNING, "Unable to call " + best, e);
        }
    }
}
