/*
 * Base class for observable models: observers register here, and notifyUpdate calls back each one
 * through reflection. Each call looks for a public handleModelUpdate method whose parameter is the
 * model's runtime class, and falls back to modelUpdate(Model) when there is none. Observers that
 * are SWT widgets are called on their display's thread, and disposed widgets are dropped from the
 * list. Subclasses call notifyUpdate after they change state.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.exception.DebugException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Widget;

public class Model {

    /**
     * Synchronized so observers can be added or removed from any thread; notifyUpdate works on a
     * copy rather than iterating this list directly.
     */
    private final List<IModelObserver> observers = Collections.synchronizedList(new ArrayList<IModelObserver>());

    public void addObserver(final IModelObserver observer) {
        assert observer != this : "Never observe oneself or you will never stop observing";
        observers.add(observer);
    }

    public void removeObserver(final IModelObserver observer) {
        observers.remove(observer);
    }

    public void notifyUpdate() {
        final Logger log = Logger.getLogger(this.getClass().getName());
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Model Changed - " + toString());
        }

        // Copying under the lock and iterating outside it lets an observer add or remove observers
        // during its callback without a ConcurrentModificationException.
        List<IModelObserver> list = null;
        synchronized (observers) {
            list = new ArrayList<IModelObserver>(observers);
        }
        for (final IModelObserver observer : list) {
            modelUpdate(observer);
        }
    }

    private void modelUpdate(final IModelObserver observer) {
        // Observers that are not widgets are called on the notifying thread.
        if (observer instanceof Widget) {
            final Widget widget = (Widget) observer;
            if (widget.isDisposed()) {
                // Disposed widgets are removed here, so a dead view stops receiving updates the
                // next time any notification runs.
                removeObserver(observer);
            } else {
                // Off the UI thread the call is queued with asyncExec, and the widget is checked
                // again because it may be disposed before the queued runnable runs.
                if (widget.getDisplay().getThread() == Thread.currentThread()) {
                    invoke(observer);
                } else {
                    widget.getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (!widget.isDisposed()) {
                                invoke(observer);
                            }
                        }
                    });
                }
            }

        } else {
            invoke(observer);
        }
    }

    private void invoke(final IModelObserver observer) {
        final Logger log = Logger.getLogger(this.getClass().getName());
        final Stopwatch sw = log.isLoggable(Level.FINEST) ? new Stopwatch() : null;

        Method method = null;
        try {
            try {
                // The lookup uses getClass(), so the parameter type is the concrete subclass: a
                // RestoreJobQueueModel finds only a public
                // handleModelUpdate(RestoreJobQueueModel), not one taking Model.
                method = observer.getClass().getMethod("handleModelUpdate", new Class[] { getClass() });
                method.invoke(observer, this);

                if (log.isLoggable(Level.FINEST)) {
                    log.finest("  handleModelUpdate(" + observer.getClass().getSimpleName() + ") in "
                        + Formatter.getDurationString(sw.getElapsed()));
                }

            } catch (final NoSuchMethodException e) {
                // The fallback method must take exactly Model.
                try {
                    // -- Fall back to the deprecated modelUpdate(Model) method
                    method = observer.getClass().getMethod("modelUpdate", new Class[] { Model.class });

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest("  DEPRECATED modelUpdate(Model) - " + observer.getClass().getSimpleName());
                    }

                    method.invoke(observer, this);

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest("  DEPRECATED modelUpdate(Model) in "
                            + Formatter.getDurationString(sw.getElapsed()));
                    }

                } catch (final NoSuchMethodException e1) {
                    // If neither method exists, the result is only a warning with a stack trace,
                    // and the other observers are still notified.
                    final String msg =
                        MessageFormat.format("Missing {0}.handleModelUpdate({1})", observer.getClass()
                            .getSimpleName(), getClass().getSimpleName());

                    final DebugException de = new DebugException(msg);
                    log.log(Level.WARNING, de.toString(), de);
                }

            }

        } catch (final Throwable e) {
            // Any other failure, including an exception thrown inside the observer's handler, is
            // logged here, so one faulty observer does not stop notification of the rest.
            final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            final DebugException de = new DebugException(msg, e);
            log.log(Level.WARNING, de.toString(), de);
        }
    }

    /*-------------------------------------------------
      - java.lang.Object methods
     -------------------------------------------------*/

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // Produces a string such as "Model@12345[  ]", built from the simple class name and the
        // hash code.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");

        buffer.append(" ]");
        return buffer.toString();
    }

}
