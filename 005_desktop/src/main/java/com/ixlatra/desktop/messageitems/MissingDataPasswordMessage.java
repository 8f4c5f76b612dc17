/*
 * Shows a message that asks the user for a data password and passes what they type to listeners.
 * createButtonForm builds a password field and a save button that stays disabled while the field
 * is empty. Typing in the field turns the button on or off. Submitting, or the cancel path, sends
 * a UseDataPasswordEvent that holds the entered text. Listeners then report back through
 * showErrors, which clears the field and locks the form when the error list is empty.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Receives its own form events through FormEvent.Listener, so the handleEvent overloads below
 * react to what the user does.
 */
public class MissingDataPasswordMessage extends MessageItem implements Serializable, IModelObserver, FormEvent.Listener {
    private static final long serialVersionUID = -8342339000806256043L;
    
    private Text password;
    private SubmitForm submit;
    
    public MissingDataPasswordMessage(Composite parent, MissingDataPassword alert) {
        super(parent, SWT.NONE, alert);
    }

    @Override
    public String getId() {
        // Gives an id such as "IAlert.MissingDataPasswordMessage", built from the runtime class
        // name, so a subclass would get a different id.
        return IAlert.class.getSimpleName() + "." + getClass().getSimpleName();
    }
    
    @Override
    public String generateBody() {        
        String msg = getString("message");
        return msg;
    }

    @Override
    public String generateTitle() {
        String title = getString("title");
        return title;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
    	return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        // Builds a single-column outer form that holds a centred two-column row (label and
        // password field) and a submit control below it. The password and submit fields stay null
        // until this runs, which is why the handlers check for null.
        GridFormBuilder form = parent.createForm( 1,64);
        form.addListeners(this);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
   
        parent.layout(form).fill(true, false);
        
        GridFormBuilder passwordForm = form.createForm(2,64);
        // The inner row takes the message style's fill colour so it blends with the message body.
        passwordForm.getComposite().setBackground(getMessageItemStyle().getFillColor());
        form.layout(passwordForm).align(SWT.CENTER, -1);
        
        passwordForm.createLabel("passwordLabel");
        password = passwordForm.createPasswordInput(200);
        passwordForm.addListeners(this);
        
        submit = new SubmitForm(form.getComposite(), "button.save", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        // The button starts disabled, and only the modify handler turns it on.
        submit.setEnabled(false);
        return form;
    }

	public void handleEvent(FormEvent.SubmitEvent event) {
        // Sends the field's text as typed, without trimming.
        sendEvent(new UseDataPasswordEvent(this, password.getText()));
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		if (password != null && submit != null) {
			// Runs on each edit: the button is on only while the field has a value.
			submit.setEnabled(LangUtils.hasValue(password.getText()));
		}
	}

	public void handleEvent(FormEvent.CancelEvent event) {
		if (password != null && submit != null) {
			// Puts the submit control into its loading state, then sends the same event as a
			// submit.
			submit.setLoading();
	        sendEvent(new UseDataPasswordEvent(this, password.getText()));
		}
	}

	public void showErrors(Collection<CPErrors.Error> errors) {
		// Does nothing if the form was never built or the widget is already disposed.
		if (submit == null || password == null || isDisposed()) {
			return;
		}
		// The field is always cleared, so after a failed attempt the user must type the password
		// again.
		password.setText("");
		submit.showErrors(errors);
		// An empty error list disables both the field and the button, so the password can't be
		// sent twice.
		if (errors.isEmpty()) {
			password.setEnabled(false);
			submit.setEnabled(false);
		}
	}

    /**
     * (non-Javadoc)
     * @see com.ixlatra.desktop.components.MessageItem#addListener(com.renrilin.event.IListener)
     */
    @Override
    public void addListener(IListener l) {
        super.addListener(l);
        // Also registers the listener for UseDataPasswordEvent, so listeners added here receive
        // the password.
        addListener(l, UseDataPasswordEvent.class);
    }

    /**
     * Holds the password string, which is fixed when the event is created.
     */
    public static class UseDataPasswordEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = -5541287114085791812L;

        private final String password;

        public UseDataPasswordEvent(Object source, String passwd) {
            super(source);
            this.password = passwd;
        }

        public String getPassword() {
        	return password;
		}
    }


	/**
	 * Opens a standalone window that shows this message with a blank alert. Translations and fonts
	 * are loaded first so the text can be looked up and drawn.
	 */
	public static void main(String[] args) {
		// Setup the translation text
		com.renrilin.i18n.Text.setInstance(com.ixlatra.service.CPText.getTextInstance());

		Display display = new Display();
		CPFont.loadFonts(display, new Properties());		
		
		Shell shell = new Shell(display, 208);
		shell.setLayout(new GridLayout());
	    shell.setBackground(CPColor.BACKGROUND);	    
		shell.setBackgroundMode(0);
		shell.setBackgroundImage(CPImage.getImage("window_bg")); //$NON-NLS-1$ 
		
		MissingDataPassword alert = new MissingDataPassword();
		MessageItem mi = new MissingDataPasswordMessage(shell, alert);
		mi.create();
		new GridLayoutDataBuilder(mi).fill(true, false);
        shell.setSize(600, 300);
		shell.layout(true, true);
        shell.open();
        // Runs the usual SWT event loop until the window is closed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
               display.sleep();
            }
         }
	}

	
}
