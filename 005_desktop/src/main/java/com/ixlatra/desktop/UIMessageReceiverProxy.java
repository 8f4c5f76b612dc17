package com.ixlatra.desktop;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.MessageReceiverProxy;

import org.eclipse.swt.widgets.Display;

/**
 * Receives the service's reply to a request and hands it to the target's receiveMessage overload on
 * the UI thread. Replies that arrive after the display is gone are dropped.
 */
public class UIMessageReceiverProxy implements IMessageReceiver {

    private final Object target;
    private final Display display;

    public UIMessageReceiverProxy(Object target, Display display) {
        this.target = target;
        this.display = display;
    }

    public void receiveMessage(final IMessage message) {
        if (display == null || display.isDisposed()) {
            return;
        }
        if (display.getThread() == Thread.currentThread()) {
            MessageReceiverProxy.dispatch(target, message);
            return;
        }
        display.asyncExec(new Runnable() {
            public void run() {
                MessageReceiverProxy.dispatch(target, message);
            }
        });
    }
}
