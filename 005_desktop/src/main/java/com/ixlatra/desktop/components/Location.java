package com.ixlatra.desktop.components;

import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A folder on the service's computer: the path, a browse button that picks a folder there, and,
 * while a copy job moves data to the folder, a note saying so. The path can be typed only when the
 * location is editable. A chosen folder is handed to submit(); the form listeners hear a ModifyEvent
 * whenever the path changes.
 */
public class Location extends AppComposite {

    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    private final Text path;
    private final Button browse;
    private final Label jobStatus;
    private final GridFormBuilder form;
    private final List<FormEvent.Listener> formListeners = new ArrayList<FormEvent.Listener>();
    private CopyJob job;

    public Location(Composite parent, boolean editable) {
        super(parent, SWT.NONE);
        form = new GridFormBuilder(this);
        form.layout().compact().columns(2).spacing(6, 2);

        path = new Text(this, SWT.BORDER | SWT.SINGLE | (editable ? SWT.NONE : SWT.READ_ONLY));
        path.setFont(CPFont.DEFAULT);
        form.layout(path).fill(true, false);
        path.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                for (FormEvent.Listener l : new ArrayList<FormEvent.Listener>(formListeners)) {
                    l.handleEvent(new FormEvent.ModifyEvent(Location.this));
                }
            }
        });

        browse = form.createButton("button.browse");
        browse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                browse();
            }
        });

        jobStatus = form.createLabel();
        jobStatus.setForeground(CPColor.FADED_TEXT);
        form.layout(jobStatus).span(2).include(false);
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener l : listeners) {
            formListeners.add(l);
        }
    }

    /**
     * The path, or null when none is entered.
     */
    public String getFile() {
        final String text = path.getText().trim();
        return LangUtils.hasValue(text) ? text : null;
    }

    public void setFile(String file) {
        path.setText(file == null ? "" : file);
    }

    /**
     * Lets the user pick a folder on the service's computer and submits it.
     */
    public void browse() {
        final RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(getShell(), getId() + ".browse", getFile());
        dialog.open();
        final String selected = dialog.getResult();
        if (selected != null) {
            submit(selected);
        }
    }

    /**
     * Takes the chosen folder as the new path.
     */
    protected void submit(String destination) {
        setFile(destination);
    }

    public CopyJob getJob() {
        return job;
    }

    /**
     * While a job is set, the folder is being filled and cannot be changed.
     */
    public void setJob(CopyJob job) {
        this.job = job;
        final boolean running = job != null;
        browse.setEnabled(!running);
        path.setEnabled(!running);
        jobStatus.setText(running ? getString("location.moving") : "");
        form.layout(jobStatus).include(running);
        layout(true, true);
    }
}
