/*
 * A row that shows one computer's connection state as text and, while that computer is
 * disconnected, a Retry button that asks Services to connect to its guid. It observes the
 * ComputerModel and rebuilds the text on each model change and on each UI refresh event. It stops
 * observing on dispose. The constructor fills the text once and asks for periodic refreshes so the
 * shown durations stay current.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public class ConnectionStatus extends AppComposite implements IModelObserver {
    private static final Logger log = Logger.getLogger(ConnectionStatus.class.getName());

    private ComputerModel computer;

    private final CPGridFormBuilder form;
    private final Label connectionStatus;
    private final Button retryButton;

    public ConnectionStatus(AppComposite parent, ComputerModel lComputer) {
        // Reuses the parent's id and background colour.
        super(parent, parent.getId(), SWT.NONE);
        setBackground(parent.getBackground());
        final ConnectionStatus self = this;
        this.computer = lComputer;

        this.form = new CPGridFormBuilder(this);
        this.form.layout().compact().columns(2);

        this.connectionStatus = form.createLabel();
        this.form.layout(this.connectionStatus).fill(true, false).indent(0, 1);

        this.retryButton = form.createButton("connection.retry"); //$NON-NLS-1$
        this.retryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (self.computer != null) {
                    log.info("User clicked 'Retry' for guid=" + self.computer.getGuid()); //$NON-NLS-1$
                    // The label is not touched here; it changes only through handleModelUpdate or
                    // a refresh event.
                    Services.getInstance().sendComputerConnect(self.computer.getGuid());
                }
            }
        });

        this.computer.addObserver(this);

        this.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
            }
        });

        this.handleModelUpdate(this.computer);
        // refresh the elapsed time once a minute
        this.scheduleRefresh(60000L);
    }

    public void handleModelUpdate(ComputerModel model) {
        refreshStatus();
        // Lays out the whole subtree again, since the text width and the button's visibility may
        // both change.
        layout(true, true);
    }

    public void handleEvent(AppComposite.UIRefreshEvent event) {
        refreshStatus();
        layout(true, true);
    }

    private void refreshStatus() {
        if (this.computer == null) {
            return;
        }
        
        String connectedText; 
        if (this.computer.isConnected()) {
            // Connected: the time since the connection started, so a connection made 300000 ms ago
            // passes 300000 to the elapsed-time text.
            final long duration = Time.getNowInMillis() - this.computer.getConnectedTimeInMillis();
            final String duractionText = CPText.getElapsedTimeString(duration, true);
            connectedText = form.getString("connection.connected", duractionText); //$NON-NLS-1$
        } else {
            // Disconnected: the time remaining until getReconnectTime, which turns negative once
            // that moment has passed.
            final long duration = this.computer.getReconnectTime() - Time.getNowInMillis();
            final String duractionText = CPText.getElapsedTimeString(duration, true);
            connectedText = form.getString("connection.disconnected", duractionText); //$NON-NLS-1$
        }
        SWTUtil.setText(this.connectionStatus, connectedText);
        // The retry button shows only while the computer is disconnected, with its visibility set
        // through the layout builder.
        form.layout(this.retryButton).visible(!this.computer.isConnected());
    }
}
