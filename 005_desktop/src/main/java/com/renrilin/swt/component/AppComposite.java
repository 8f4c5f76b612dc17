package com.renrilin.swt.component;

import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Composite with an id for its text resources and an event publisher. Text keys are looked up as
 * "id.key" first and then as the bare key; a key starting with "!" is literal text.
 */
public class AppComposite extends Composite {

    private final String id;
    private final Publisher publisher = new Publisher();

    /**
     * This composite as a listener: events reach its handleEvent methods on the UI thread.
     */
    protected final IListener listener;

    private Runnable refresh;

    public AppComposite(Composite parent) {
        this(parent, SWT.NONE);
    }

    public AppComposite(Composite parent, int style) {
        this(parent, parent instanceof AppComposite ? ((AppComposite) parent).getId() : null, style);
    }

    public AppComposite(Composite parent, String id) {
        this(parent, id, SWT.NONE);
    }

    public AppComposite(Composite parent, String id, int style) {
        super(parent, style);
        this.id = id;
        this.listener = new UIListener(this, this);
    }

    /**
     * A shell on the default display holding one filling AppComposite in a one-column grid layout;
     * run() opens it.
     */
    public static AppComposite createApp() {
        return createApp(null);
    }

    public static AppComposite createApp(String id) {
        final Display display = Display.getDefault();
        final Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        final AppComposite app = new AppComposite(shell, id, SWT.NONE);
        app.setLayout(new GridLayout());
        return app;
    }

    /**
     * Opens the shell and runs the event loop until it is closed.
     */
    public void run() {
        final Shell shell = getShell();
        final Display display = shell.getDisplay();
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    public AppComposite createChildComposite() {
        return createChildComposite(1);
    }

    /**
     * A child with the same text id, in a grid layout of the given number of columns.
     */
    public AppComposite createChildComposite(int columns) {
        final AppComposite child = new AppComposite(this, id, SWT.NONE);
        child.setLayout(new GridLayout(columns, false));
        return child;
    }

    public String getId() {
        return id;
    }

    public String getString(String key, Object... objects) {
        return lookup(id, key, objects);
    }

    /**
     * The lookup shared by every holder of an id: "!text" is literal, otherwise "id.key" and then
     * "key". A missing text comes back marked as "!key!". With no Text instance set yet (a
     * component run alone), the program's texts (CPText) become it. (Not an overload of getString:
     * a call getString(key, "arg") must reach the instance method.)
     */
    public static String lookup(String id, String key, Object... objects) {
        if (!LangUtils.hasValue(key)) {
            return '!' + key + '!';
        } else if (key.startsWith("!")) {
            return key.substring(1);
        }
        if (Text.getInstance() == null) {
            Text.setInstance(CPText.getTextInstance());
        }
        final Text txt = Text.getInstance();
        if (LangUtils.hasValue(id)) {
            final String result = txt.getString(id + "." + key, objects);
            if (!isMissing(result)) {
                return result;
            }
        }
        return txt.getString(key, objects);
    }

    private static boolean isMissing(String text) {
        return text == null || (text.startsWith("!") && text.endsWith("!"));
    }

    /**
     * With no event classes the listener hears every event this composite sends.
     */
    public void addListener(IListener l, Class<?>... eventClassTypes) {
        if (eventClassTypes.length == 0) {
            publisher.addListener(l, IEvent.class);
        } else {
            publisher.addListener(l, eventClassTypes);
        }
    }

    public void removeListener(IListener l) {
        publisher.removeListener(l);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    /**
     * This composite as a listener: events reach its handleEvent methods on the UI thread.
     */
    public IListener getListener() {
        return listener;
    }

    /**
     * From now on this composite gets a UIRefreshEvent every periodInMillis (on the UI thread),
     * until it is disposed; a later call replaces the period.
     */
    public void scheduleRefresh(final long periodInMillis) {
        final Display display = getDisplay();
        if (refresh != null) {
            display.timerExec(-1, refresh);
        }
        refresh = new Runnable() {
            public void run() {
                if (isDisposed() || refresh != this) {
                    return;
                }
                listener.handleEvent(new UIRefreshEvent(AppComposite.this));
                display.timerExec((int) periodInMillis, this);
            }
        };
        display.timerExec((int) periodInMillis, refresh);
    }

    /**
     * Lays out the parent and everything in it, for when this composite's size changed.
     */
    public void layoutParent() {
        getParent().layout(true, true);
    }

    /**
     * Sent by scheduleRefresh so that time-dependent texts can be brought up to date.
     */
    public static class UIRefreshEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -2846530612347281904L;

        public UIRefreshEvent(Object source) {
            super(source);
        }
    }
}
