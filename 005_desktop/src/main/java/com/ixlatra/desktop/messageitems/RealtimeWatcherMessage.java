/*
 * Shows a message for a realtime-watcher alert. The title and body are localized strings whose
 * keys come from the alert's history message. It uses the default message style. The main method
 * shows a sample built with the Macintosh OS code.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.utils.Os;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RealtimeWatcherMessage extends MessageItem implements Serializable {
    private static final long serialVersionUID = -3061073204309500911L;

    public RealtimeWatcherMessage(Composite parent, RealtimeWatcherAlert alert) {
        super(parent, 64, alert);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlatra.desktop.components.MessageItem#generateBody()
     */
    @Override
    public String generateBody() {
        // Appends ".message" to the alert's history message to form the key. For example, a
        // history message of "x" looks up "x.message".
        return CPText.getString(alert.getHistoryMessage() + ".message");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlatra.desktop.components.MessageItem#generateTitle()
     */
    @Override
    public String generateTitle() {
        // Uses the same key base as the body, with ".title" appended.
        return CPText.getString(alert.getHistoryMessage() + ".title");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlatra.desktop.components.MessageItem#getMessageItemStyle()
     */
    @Override
    public MessageItemStyle getMessageItemStyle() {
    	return IMessageStyle.DEFAULT_STYLE;
    }

    
    /**
     * Builds a sample alert from the Macintosh OS code and shows it in a standalone window that
     * fills the width.
     */
    public static void main(String[] args) {
		Display display = new Display();
		CPFont.loadFonts(display, new Properties());		

		Shell shell = new Shell(display, 208);
		shell.setLayout(new GridLayout());
	    shell.setBackground(CPColor.BACKGROUND);
		shell.setBackgroundMode(0);
		shell.setBackgroundImage(CPImage.getImage("window_bg")); //$NON-NLS-1$ 

		String osCode = Os.Macintosh.toString();
		RealtimeWatcherAlert alert = new RealtimeWatcherAlert(osCode);
		MessageItem mi = new RealtimeWatcherMessage(shell, alert);
		mi.create();
		mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        shell.setSize(600, 200);
        shell.open();
        // Runs the SWT event loop until the window is closed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
               display.sleep();
            }
         }
    }
}
