package com.ixlatra.desktop;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.UIListener;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("serial")
public class SplashWindow extends AppWindow implements FormEvent.Listener {

    private static final Logger log = Logger.getLogger(SplashWindow.class.getName());

    /**
     * A UIListener built from this window and its shell; it is only handed out through
     * getListener.
     */
    private final IListener listener;

    private Loader message; // Loader containing waiting messages

    /**
     * Yes/no row that stays hidden except in the connect-failed state; this window listens to its
     * submit and cancel events.
     */
    private SubmitForm submit;

    /**
     * Natural size of the splash image, measured in createContents; getSize and getMinSize both
     * return it, so the window is exactly as large as the image.
     */
    private Point splashImageSize;

    public SplashWindow(Display display) {
        super(display, 262152);
        // Paired with AppTimer.end at the end of createContents, so the timing covers construction
        // through content creation.
        AppTimer.begin("SplashWindow");
        // Window icons are set on every OS except Macintosh.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            shell.setImages(CPImage.getApplicationImages());
        }
        String applicationName = getString("application.name");
        // The title is set only when the localized application name has a value; otherwise the
        // shell keeps its default title.
        if (LangUtils.hasValue(applicationName)) {
            shell.setText(applicationName);
        }
        listener = new UIListener(this, getShell());

    }

    @Override
    protected void createContents() {
        shell.setLayout(new FillLayout());
        // The composite fills the shell through FillLayout and reuses the shell's style, and the
        // form builder then places each child at fixed coordinates.
        AppComposite app = new AppComposite(shell, this.getClass().getSimpleName(), shell.getStyle());

        CPFormBuilder form = new CPFormBuilder(app);
        form.layout().compact();

        ImageWidget logo = form.createImage(CPImage.getImage("logo_splash"));
        logo.setBackground(CPColor.BACKGROUND);

        final String versionText = CPFormatter.formatVersionNumber(CPVersion.getVersion());

        final Label version = form.createLabel();
        version.setText(form.getString("version", versionText));
        version.setFont(CPFont.DEFAULT);
        version.setBackground(CPColor.BACKGROUND);

        final Label copyright = form.createLabel("c42.copyright");
        copyright.setFont(CPFont.SMALL);
        copyright.setForeground(CPColor.SOFT_BLACK_TEXT);
        copyright.setBackground(CPColor.BACKGROUND);

        String applicationName = getString("application.name");
        // The loader is created with the upgrading text but stays hidden until one of the show
        // methods makes it visible.
        message = form.createLoader("upgrading", applicationName);
        message.setBackground(CPColor.BACKGROUND);
        message.setVisible(false);

        submit = form.createSubmitRow("button.yes");
        submit.setCancelButtonName("button.no");
        submit.setBackground(CPColor.BACKGROUND);
        submit.setVisible(false);
        // Registers this window so the FormEvent handleEvent overloads below receive the yes
        // (submit) and no (cancel) presses.
        submit.addListeners(this);

        // The splash image is created last, and computeSize with -1 (SWT.DEFAULT) for both
        // dimensions gives its natural size, which sets the window size.
        ImageWidget image = form.createImage(CPImage.getSplashImage(), 262144);
        splashImageSize = image.computeSize(-1, -1);

        form.layout(logo).location(35, 50);
        form.layout(message).location(35, 150);
        form.layout(submit).location(45, 190).size(190, -1);
        form.layout(version).location(35, 240);
        form.layout(copyright).below(version);

        log.info("SHOW SplashWindow");
        AppTimer.end("SplashWindow");
    }

    @Override
    protected Point getSize() {
        // A new Point is returned on each call, so callers cannot change splashImageSize through
        // it.
        return new Point(splashImageSize.x, splashImageSize.y);
    }

    @Override
    protected Point getMinSize() {
        return new Point(splashImageSize.x, splashImageSize.y);
    }

    @Override
    public void close() {
        log.finer("Closing SplashWindow");
        super.close();
    }

    public void showUpgrading() {
        log.info("Show upgrading message on SplashWindow");
        // The outer check avoids reaching the display of a disposed shell; the inner check is
        // still needed because the shell can be disposed before the queued runnable runs.
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (shell.isDisposed()) {
                    return;
                }
                String applicationName = getString("application.name");
                message.setText("upgrading", applicationName);
                message.setVisible(true);
                submit.setVisible(false);
                // start is called only in the upgrading and connecting states; the failed state
                // instead hides the icon and does not call start.
                message.start();
                // A deep layout is needed because the visibility changes alter which children the
                // form lays out.
                shell.layout(true, true);
            }
        });
    }

    public void showConnectFailedMessage() {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (shell.isDisposed()) {
                    return;
                }
                // In the failed state the icon is hidden and the yes/no row is shown, so the user
                // can retry or quit.
                message.hideIcon();
                message.setText("connectFailed");
                submit.setVisible(true);
                message.setVisible(true);
                shell.layout(true, true);
            }
        });
    }

    public void showConnectingMessage() {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (shell.isDisposed()) {
                    return;
                }
                String applicationName = getString("application.name");
                message.setText("connecting", applicationName);
                message.setVisible(true);
                submit.setVisible(false);
                message.start();
                shell.layout(true, true);
            }
        });
    }

    public IListener getListener() {
        return listener;
    }

    /**
     * Groups the retry event type and its listener interface under SplashWindow.Event.
     */
    public static interface Event {

        public static interface Listener {
            void handleEvent(RetryEvent event);
        }

        public static class RetryEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6015168870560627062L;

            public RetryEvent(Object source) {
                super(source);
            }
        }
    }

    /**
     * Registers each given listener for RetryEvent only; calling it with no arguments registers
     * nothing.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, SplashWindow.Event.RetryEvent.class);
        }

    }

    /**
     * A yes press keeps the failed message and buttons on screen, then queues the RetryEvent so
     * listeners receive it on the display thread.
     */
    public void handleEvent(FormEvent.SubmitEvent event) {
        showConnectFailedMessage();
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                SplashWindow.this.sendEvent(new Event.RetryEvent(SplashWindow.this));
            }
        });
    }

    /**
     * Edits in the form need no reaction on the splash screen.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        log.log(Level.WARNING, "EXIT - unable to connect to LorbeTecService");
        // Closing the Display ends the application's UI rather than only this window.
        getShell().getDisplay().close();

    }

    /**
     * Standalone preview: opens the splash in the connect-failed state and runs the SWT event loop
     * until the window is disposed.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());
        Display display = new Display();
        // Fonts are loaded with empty Properties before the window is built, because
        // createContents uses CPFont values.
        CPFont.loadFonts(display, new Properties());
        SplashWindow spw = new SplashWindow(display);
        spw.open();
        spw.showConnectFailedMessage();
        while (!spw.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
