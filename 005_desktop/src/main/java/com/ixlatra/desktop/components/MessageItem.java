/*
 * Builds one notice of the message center as a composite whose texts and colours come from the
 * abstract methods a subclass fills in. The constructor only stores the alert, so create() must
 * run once the subclass is set up; until then title and body are null. create() lays out the title
 * and close mark in a two-column grid, puts the body link and an optional button row below them
 * across both columns, and paints a one-pixel border. User actions leave the item only as events
 * or actions: a close or a panel request goes to the listeners, and any other link runs a
 * LaunchBrowserAction.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * A notice in the message center: a title, a close mark, a body and, for some, a row of buttons.
 * Subclasses supply the texts and colours; create() builds the widgets once the subclass is set up.
 * <p>
 * A link in the body whose target is "panel:Name" or "panel:Name:Tab" asks for that panel (and tab)
 * with a MessageItemShowPanelEvent; any other link target is opened in the browser.
 */
public abstract class MessageItem extends AppComposite {

    /**
     * Prefix that onLink checks; what follows it is split on ":" into a panel name and an optional
     * tab name.
     */
    private static final String PANEL_LINK = "panel:";

    /**
     * Styles of the message kinds.
     */
    public interface IMessageStyle {
        /**
         * A subclass can return one of these shared styles from getMessageItemStyle(), which both
         * create() and the paint listener read.
         */
        MessageItemStyle DEFAULT_STYLE = new MessageItemStyle(CPColor.MESSAGE_DEFAULT_BG, CPColor.MESSAGE_DEFAULT_BG,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT);
        MessageItemStyle ERROR_STYLE = new MessageItemStyle(CPColor.MESSAGE_ERROR_BG, CPColor.MESSAGE_ERROR_BORDER,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT);
        MessageItemStyle WELCOME_STYLE = new MessageItemStyle(CPColor.MESSAGE_WELCOME_BG, CPColor.MESSAGE_WELCOME_BG,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT);
        MessageItemStyle LICENSE_STYLE = new MessageItemStyle(CPColor.MESSAGE_LICENSE_BG, CPColor.MESSAGE_LICENSE_BG,
            CPColor.MESSAGE_LICENSE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT);
    }

    /**
     * May be null; getMessageId() then falls back to the class name.
     */
    protected final IAlert alert;

    private Label title;
    private Link body;

    public MessageItem(Composite parent, int style, IAlert alert) {
        // The id argument is left null because getId() below always answers the class's simple
        // name.
        super(parent, null, style);
        this.alert = alert;
    }

    public abstract String generateTitle();

    public abstract String generateBody();

    public abstract MessageItemStyle getMessageItemStyle();

    /**
     * The row of buttons below the body; none by default.
     */
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        return null;
    }

    @Override
    public String getId() {
        // Each subclass thus gets its own key prefix for getString(), including the "button.close"
        // tooltip built in create().
        return getClass().getSimpleName();
    }

    @Override
    public String getString(String key, Object... objects) {
        return lookup(getId(), key, objects);
    }

    /**
     * The alert's id, or the class name for a message without an alert.
     */
    public String getMessageId() {
        return alert != null ? alert.getGuid() : getClass().getName();
    }

    public void create() {
        // Calls the abstract methods, so it must run after the subclass's fields are set. A second
        // call would add a second set of widgets and listeners.
        final MessageItemStyle style = getMessageItemStyle();
        setBackground(style.getFillColor());
        // Forces the fill colour onto every child, including the body link and the button row.
        setBackgroundMode(SWT.INHERIT_FORCE);

        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().columns(2).margin(10).spacing(6);

        title = form.createLabel();
        // A null title becomes "" because SWT's Label.setText rejects null; generateTitle() is
        // called twice here.
        title.setText(LangUtils.hasValue(generateTitle()) ? generateTitle() : "");
        title.setFont(CPFont.MESSAGE_HEADER);
        title.setForeground(style.getTitleColor());
        form.layout(title).fill(true, false);

        final Label close = form.createLabel();
        close.setText("\u00d7");
        close.setForeground(style.getTitleColor());
        close.setToolTipText(getString("button.close"));
        close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // The item does not close itself; listeners added through addListener decide what
                // closing does.
                sendEvent(new Event.MessageItemCloseEvent(MessageItem.this));
            }
        });

        body = new Link(this, SWT.WRAP);
        body.setFont(CPFont.DEFAULT);
        body.setForeground(style.getBodyColor());
        setBodyText(generateBody());
        // The 200-pixel width hint lets SWT.WRAP wrap a long body instead of widening the item to
        // the whole text.
        form.layout(body).fill(true, false).span(2).size(200, -1);
        body.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onLink(e.text);
            }
        });

        // The default returns null, so the item has no button row unless a subclass overrides
        // createButtonForm.
        final AbstractFormBuilder buttons = createButtonForm(form);
        if (buttons != null) {
            form.layout(buttons.getComposite()).span(2);
        }

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                final Rectangle r = getClientArea();
                // The style is read again on each paint. Width and height minus one keep the right
                // and bottom edges inside the client area.
                e.gc.setForeground(getMessageItemStyle().getBorderColor());
                e.gc.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
            }
        });
    }

    private void onLink(String target) {
        if (target != null && target.startsWith(PANEL_LINK)) {
            // For example, "panel:Backup:Settings" gives panel "Backup" and tab "Settings", and
            // "panel:Backup" gives tab null. "panel:" alone gives an empty panel name, because
            // splitting an empty string yields one empty part. Any parts after the second are
            // ignored.
            final String[] parts = target.substring(PANEL_LINK.length()).split(":");
            sendEvent(new Event.MessageItemShowPanelEvent(this, parts[0], parts.length > 1 ? parts[1] : null));
        } else if (LangUtils.hasValue(target)) {
            // A null or empty link target does nothing.
            ActionManager.run(new LaunchBrowserAction(target, false));
        }
    }

    private void setBodyText(String text) {
        body.setText(text == null ? "" : text);
    }

    public void setMessageTitle(String text) {
        if (title != null && !title.isDisposed()) {
            title.setText(text == null ? "" : text);
            // A different text changes the item's preferred size, so the item is laid out again.
            layout(true, true);
        }
    }

    public void setMessageBody(String text) {
        if (body != null && !body.isDisposed()) {
            setBodyText(text);
            layout(true, true);
        }
    }

    /**
     * The listener hears this item's close and show-panel requests.
     */
    public void addListener(IListener l) {
        // The listener is registered for these two event classes only.
        addListener(l, Event.MessageItemCloseEvent.class, Event.MessageItemShowPanelEvent.class);
    }

    public interface Event {

        public interface Listener {
            void handleEvent(MessageItemCloseEvent event);

            void handleEvent(MessageItemShowPanelEvent event);
        }

        /**
         * The user closed the message; the source is the MessageItem.
         */
        public static class MessageItemCloseEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -1385563129604946721L;

            public MessageItemCloseEvent(Object source) {
                super(source);
            }
        }

        /**
         * The message asks for a panel, by its class's simple name, and optionally one of its tabs.
         */
        public static class MessageItemShowPanelEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 5419961460745541703L;

            private final String panelName;
            private final String tabName;

            public MessageItemShowPanelEvent(Object source, String panelName, String tabName) {
                super(source);
                this.panelName = panelName;
                this.tabName = tabName;
            }

            public String getPanelName() {
                return panelName;
            }

            public String getTabName() {
                return tabName;
            }
        }
    }
}
